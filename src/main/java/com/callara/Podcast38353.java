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
import java.util.Date;

public class Podcast38353 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * A single static helper serves all instances of this activity; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Both are created in onCreate; layoutManager is also what saveListPosition reads the first
	 * visible row from and restoreListPosition scrolls.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Reacts to the playlist manager's results. LOADED and EXPANDED install the manager's loaded
	 * playlist, NOT_LOADED falls back to expanding from the resource arrays, and an expansion
	 * error stops the refresh spinner; SAVED needs no action here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.callara.Podcast38353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Taken before the swap below: afterwards the field points at the new object and
				// syncServicePlaylist may already have replaced the service's list, so the same
				// test would no longer tell whether the service was on this activity's list, or
				// had no list at all.
				boolean isServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// A freshly delivered playlist starts with repeat off and the shuffle mode from
				// getPlayMode, overriding whatever modes the delivered object carried.
				Playlist.RepeatMode repeatMode = RepeatMode_OFF();
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				// The manager hands the playlist back through its static slot; null means nothing
				// usable arrived, and then the current list and adapter stay as they are.
				Playlist newPlaylist = Podcast38353_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist compares against the playlist field, so it must run
					// after the field is assigned above.
					syncServicePlaylist(playlist);

					setupRecyclerAdapter();
					// Writes the newly loaded list back to the JSON file through the manager's
					// SAVE action.
					savePlaylistFile();

					// Only when the service was on this list before the swap does it get the new
					// object as well, together with the player type this screen always sets.
					if (isServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isPlaylistLoggingEnabled();
					isPlaybackLoggingEnabled();
					useAudioCache();
					// Rebuilds the options menu so the go-to-current-track item is re-evaluated
					// against the new list.
					supportInvalidateOptionsMenu();
				}
			} else if ("com.callara.Podcast38353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded from the file, so the list is rebuilt from the resource
				// arrays; expandPlaylist also starts the spinner, which the EXPANDED branch or an
				// ERROR_EXPANDING status stops.
				expandPlaylist();

			} else if ("com.callara.Podcast38353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the LOADED branch except the save: expandPlaylist already asks the
				// manager to save after expanding.
				boolean isServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = RepeatMode_OFF();
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist newPlaylist = Podcast38353_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupRecyclerAdapter();

					if (isServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					useAudioCache();
					supportInvalidateOptionsMenu();
				}
				// Stopped even when the manager delivered no playlist, so a finished expansion
				// never leaves the spinner turning.
				stopRefreshSpinner();

			} else if ("com.callara.Podcast38353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.callara.Podcast38353.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum constant name; valueOf throws
				// IllegalArgumentException for any other string, so the manager must send an exact
				// PlaylistStatus name.
				String statusString = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						// Only a failed expansion needs handling, because expansion is what
						// started the spinner.
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Wraps the play command as a service PendingIntent. With flags 0, Android hands back an
	 * existing PendingIntent when the request code matches and the intents match on action,
	 * component and data, ignoring extras, so callers pass a fresh IdGenerator id to keep each
	 * track's own extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
	                                             Playlist playlist,
	                                             int index,
	                                             String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
	}

	/**
	 * Builds the PLAY command for the audio service: track index, this screen's player type, the
	 * playlist id when a playlist exists, the manager prefix, the title only when non-empty, and a
	 * nested PendingIntent that starts a LOAD of this podcast's playlist file. Download-and-play
	 * hands the wrapped form to the cache service.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);

		intent.putExtra("com.callara.extra.TRACK_INDEX", index);

		intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38353_PlaylistManager.getPrefix());

		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.callara.extra.TITLE", title);
		}

		Intent loadIntent = Podcast38353_PlaylistManager.createLoadIntent(context, "Podcast38353_playlist.json");
		// The nested load request gets its own IdGenerator code so it does not match another
		// pending intent built for the same service.
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));

		return intent;
	}

	/**
	 * Created on the thread that constructs the activity, so runnables posted here from background
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Asks the playlist manager to load the JSON playlist file, passing how old the file may be in
	 * milliseconds; the outcome is seen only through PlaylistManagerReceiver's LOADED or
	 * NOT_LOADED branches.
	 */
	private void loadPlaylistFile(long maxAgeMilliseconds) {
		// Pass the intent to load the playlist
		Intent intent = new Intent("com.callara.Podcast38353.PlaylistManager.action.LOAD", null, this, Podcast38353_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38353_playlist.json");
		intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast38353_activity_title); }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Answered by the shared static helper with the fixed key given here.
	 */
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Share is pinned to the action bar when showShareAction is set, else removed. The refresh
	 * item is kept only when refreshNeeded (expandable playlists); its MenuItem is stored so the
	 * spinner methods can expand its action view, and a spin requested before the menu existed is
	 * started here.
	 */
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			// Go-to-current-track is visible only while the audio service holds this same playlist
			// and that playlist has a current index other than -1.
			boolean enabled = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
			gotoItem.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true; each branch that cannot act sets it false so the final line falls through
		// to the base class.
		boolean result = true;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatModeOff = Playlist.RepeatMode.OFF;
					// A null message makes setRepeatMode change the mode without a toast, unlike
					// the repeat indicator in onClick.
					setRepeatMode(repeatModeOff, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatModeSingle = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatModeSingle, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatModeAll = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatModeAll, null);
				} else {
					result = false;
				}
				break;
			case R.id.goto_current_track:
				boolean sameList = false;
				int playingIndex = -1;

				if (playlist != null && audioService != null) {
					sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					playingIndex = playlist.getCurrentIndex();
				}
				// Opens the episode screen at the playing track. The playlist goes through the
				// manager's static slot because the intent carries only the index, and CLEAR_TOP
				// brings back an episode screen already in the task instead of stacking another.
				if (sameList && playingIndex != -1) {
					intent = new Intent(this, Podcast38353_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", playingIndex);

					Podcast38353_PlaylistManager.setLoadedPlaylist(playlist);

					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			// Both shuffle choices answer false, so they are passed on to the base class.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
				result = false;
			} break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
				result = false;
			} break;
			case R.id.refresh: {
				// Saving the scroll position first lets restoreListPosition return to it once the
				// expanded list is installed by the receiver.
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
			} break;
			case R.id.stop: {
				if (audioService != null) {
					// The stop action string and target class come from the bound service itself,
					// so the command goes to the connected service's class.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} break;
			case R.id.share: {
				String title = "";
				// Share text prefers the service's now-playing text, skipping the no-track
				// placeholder, followed by the current item's URI. Without an active track the
				// playlist's current item is described instead, and an empty result falls back to
				// the podcast's default label.
				if (audioService != null && audioService.hasActiveTrack()) {
					String audioServiceTitle = audioService.getNowPlayingText();
					if (audioServiceTitle != null && audioServiceTitle.length() > 0 && !audioServiceTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, audioServiceTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				} else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						title = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, ResourceLookup.getName(this, defaultLabelId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
			} break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			default:
				result = false;
				break;
		}
		// Handled items return true; unhandled ones, including both shuffle choices, get the base
		// class's answer.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Reconciles the cache service's record for each playlist item with the files on storage and
	 * with what the audio service is doing, off the UI thread, and reports whether any record
	 * changed. cancel(true) from onStop ends the loop at the next item, because isCancelled is
	 * part of each loop condition.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The activity's playlist is read once into a local variable, and the loop below uses
			// only the local.
			Playlist playlist = Podcast38353.this.playlist;
			AudioCacheService audioCacheService = Podcast38353.this.audioCacheService;
			boolean refresh = false;

			// Nothing is checked until both a playlist and a bound cache service exist; the cache
			// connection and the LOADED broadcast each start a new sync once that is possible.
			if (playlist != null && audioCacheService != null) {
				// Storage and download permission are read once per run, not once per item.
				boolean storageMounted = StorageUtils.isExternalStorageAvailable();
				boolean downloadEnabled = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on a different playlist no item here counts as playing:
					// every item is compared with AudioItem.empty() instead.
					AudioItem playingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean samePlayingItem = item.isSameAs(playingItem);

							if (audioCacheService.containsEntry(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A record flagged as downloaded loses its flag when its file is
								// missing or storage is not mounted.
								if (cacheItem.downloaded) {
									if (!(storageMounted && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
										// It was in the cache previously, but the file has gone away
										audioCacheService.setFlag(uri, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageMounted && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
										// the file was on the external storage, but it hasn't been flagged yet
										audioCacheService.setFlag(uri, true);
									} else {
										// It was in the cache previously, but the file has gone away
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Worked case: a remote, non-live episode left QUEUED while
								// downloads are allowed is requested again with download(uri,
								// false); live streams are never downloaded here.
								if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
										(!samePlaylist || !samePlayingItem)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}

							// The item the service is on gets STREAMING or PLAYING from the live
							// service state, or PAUSED; this test sits outside the containsEntry
							// check, so it runs for items without a cache record too.
							if (samePlaylist && samePlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									refresh = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the file checks run and playback states
					// are left as they are.
					int count = playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;

							if (audioCacheService.containsEntry(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageMounted && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
										// It was in the cache previously, but the file has gone away
										audioCacheService.setFlag(uri, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageMounted && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
										// the file was on the external storage, but it hasn't been flagged yet
										audioCacheService.setFlag(uri, true);
									} else {
										// It was in the cache previously, but the file has gone away
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
							}
						}
					}
				}
			} else if (Podcast38353.this.playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			// True when any record changed, which tells onPostExecute to redraw the list.
			return refresh;
		}

		@Override
		protected void onPostExecute(Boolean refresh) {
			// Runs on the UI thread; the redraw is skipped after cancellation or when no view is
			// set.
			if (!isCancelled() && refresh && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Registered with the local broadcast manager in onStart for the ringtone-set and
	 * ringtone-error actions and unregistered in onStop, like the other three receivers.
	 */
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
	 * Keeps the list in step with the cache service's broadcasts. It is registered only between
	 * onStart and onStop, when recyclerView from onCreate is set, which is why it dereferences
	 * recyclerView without a null check.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			useAudioCache();
			String action = intent.getAction();

			// A status change on any entry can alter how any row is drawn, so the whole list is
			// redrawn.
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				// Warns only when the deleted file belongs to an episode of this playlist.
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast38353.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
				// Only the two cache file names this screen selects in onStart and in the cache
				// connection trigger a sync and redraw; any other file name is ignored.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38353_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				// Only a non-empty message is shown; a missing or empty one is dropped silently.
				String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast38353.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Applies player broadcasts to this screen, but only while the audio service is on this
	 * activity's playlist; events for other playlists return at once.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			// A state change can move the playing marker or change any row's state, so the list is
			// redrawn.
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.callara.extra.STATE");
				intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position goes straight to the seek bar and, formatted by TimeFormatter,
					// to the elapsed-time label.
					int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatPosition(position));
				} else {
					isPlaybackLoggingEnabled();
				}
			} else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingLoggingEnabled();
			} else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.callara.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (message != null) {
					// Error text replaces the track title, and setTrackTitle also keeps it in
					// statusText, so it is saved and shown again after recreation.
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * seekBar is set to null in onStop; timeCurrentView is looked up on first use by setTimeText.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;

	/**
	 * The sync started most recently; onStop cancels it and clears the reference.
	 */
	private Podcast38353.CacheSyncTask cacheSyncTask;
	/**
	 * -1 until onCreate looks up the default label id, which the share text falls back to when
	 * empty.
	 */
	int defaultLabelId = -1;

	/**
	 * One Toast reused by setRepeatMode, so quick repeat changes update a single message rather
	 * than queueing several.
	 */
	private Toast toast = null;
	private int lastToolbarColor = -0x20000001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers and onStop unregisters the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38353_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultLabelId == -1) {
			defaultLabelId = ResourceLookup.getId(this);
		}

		// restore state
		boolean skipPlaylist = false;
		// A saved pending track-info item means onPrepareDialog will resume that lookup, so
		// skipPlaylist forces the playlist load below to pass a maximum age of 0.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				skipPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

			// Restores the last status or error line shown in the track title view.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// A spinner that was requested is requested again; onCreateOptionsMenu starts it once
			// the refresh item exists.
			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play; a non-negative index is played by setupRecyclerAdapter or by
			// the audio-service connection, whichever runs with both a playlist and a service
			// available.
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading or expanding, its result broadcast will install the
		// list, so no new load starts; otherwise the list is loaded from file or built right here.
		if (!Podcast38353_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38353_track_types, R.array.Podcast38353_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Files up to 86400000 ms (24 hours) old are accepted normally; with the
				// track-info dialog showing or a lookup pending the limit passed is 0 instead.
				long maxAge = trackInfoShowing || skipPlaylist ? 0L : 86400000L;
				loadPlaylistFile(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// so the adapter can be set up at once without waiting for a broadcast.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Podcast38353/podcast_playlist_17";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
						R.array.Podcast38353_track_files,
						R.array.Podcast38353_track_titles,
						R.array.Podcast38353_track_descriptions,
						R.array.Podcast38353_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getPlayMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.callara.Podcast38353_Episode";
				playlist = resourceBuilder.build();

				setupRecyclerAdapter();
			}
		} else {
			// After recreation the restored flags are kept; on a fresh start they are recomputed
			// from the resource arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38353_track_types, R.array.Podcast38353_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Shows the spinner for an expansion already running, such as one started before a
			// rotation.
			if (Podcast38353_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.initialRotation = display.getRotation();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Stored only while a track-info lookup is pending; onCreate uses its presence to set
		// skipPlaylist.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

		savedInstanceState.putBoolean(TRACK_INFO_SHOWING, trackInfoShowing);
		// The dialog's scroll offset is read live from its ScrollView only while the dialog is
		// showing; onPrepareDialog scrolls back to it.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);

		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running track-info lookup so its callbacks no longer drive dialogs on this
		// instance.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Drops the service reference only; the binding itself is released in onStop.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it to the
	 * JSON file afterwards. Before the service starts, the manager's static slot is set to an
	 * empty playlist that already carries the folder, source, modes and episode class. The spinner
	 * starts at once and stops on EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.callara.Podcast38353.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38353_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Podcast38353/podcast_playlist_17";
		playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
		playlistBuilder.shuffleMode = getPlayMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.itemClassName = "com.callara.Podcast38353_Episode";
		Podcast38353_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
		intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38353_track_files);
		intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38353_track_titles);
		intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38353_track_descriptions);
		intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38353_track_types);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38353_playlist.json");
		intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Returning to a stopped screen with an expandable playlist, the manager's stored status
	 * decides: EXPANDED runs expansion again, SAVED reloads the file with the 24-hour limit, and
	 * any other status leaves the list as it is. AdLoader is reset first.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Podcast38353_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves scroll position and playback state on every pause.
		saveListPosition();
		// Cleared here and set in onRetainCustomNonConfigurationInstance, which runs between
		// onStop and onDestroy of a configuration change, so it is true only while a recreation is
		// under way.
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding, so a second write of the same
		// file is not started.
		if (playlistExpandable && !Podcast38353_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// Cancelling makes the sync loop stop at its next item check and suppresses the redraw in
		// onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		// The adapter forgets the cache service before the binding is released and the field is
		// cleared below.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService(null);
		}
		// Persists the cache records while the service reference is still set; it becomes null a
		// few lines further down.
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
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are looked up again lazily after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The default play mode is re-read from the podcast preferences on every start.
		playbackType = PodcastPreferences.getDefaultPlayMode(this);

		// audioServiceBinding marks a bind in flight, so another onStart before onServiceConnected
		// does not bind a second time.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it.
			Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38353_cache.dat");
		}

		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// it to null.
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast38353.AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.callara.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast38353.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.callara.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast38353.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.callara.Podcast38353.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.callara.Podcast38353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.callara.Podcast38353.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.callara.Podcast38353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.callara.Podcast38353.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast38353.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor) {
		// A colour of -1 is ignored; any other swatch colour is kept in toolbarColor.
		if (color != -1) {
			this.toolbarColor = color;
		}
	}

	/**
	 * Intent extra read in onCreate naming the track to play automatically.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Bundle keys for the state onSaveInstanceState writes and onCreate reads back.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String LAST_BAD_HTML = "LastBad7Html";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Set by onCreateOptionsMenu when refresh is shown, used by the spinner methods to expand or
	 * collapse the refresh action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning records a requested or running spin, refreshNeeded keeps the refresh item in
	 * the menu, and playlistExpandable chooses file-backed loading over building the list from
	 * resources.
	 */
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * autoPlayPending asks for track 0 once a playlist and the audio service are both ready;
	 * configChanging is true only during a configuration change.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;

	/**
	 * The list this screen shows; replaced when the manager delivers a playlist or when the
	 * service already holds the same one.
	 */
	private Playlist playlist;

	/**
	 * Contents of the track-info dialog, kept in fields so they can be written to and restored
	 * from the saved bundle.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched; null when no lookup is pending.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadHtml against a live stream URL; saved and restored with the instance
	 * state.
	 */
	volatile String lastBadHtml;

	/**
	 * Static, so shared by all instances; gates the download entries in the context menu and
	 * starts false.
	 */
	private static boolean downloadOptionsShown;

	/**
	 * Repeat mode given to every playlist the manager delivers.
	 */
	private static Playlist.RepeatMode RepeatMode_OFF() { return Playlist.RepeatMode.OFF; }

	private static boolean isPlaybackLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingLoggingEnabled() {
		return false;
	}

	private static boolean isPlaylistLoggingEnabled() {
		return false;
	}

	/**
	 * Returns true, so each setActive(useAudioCache()) call passes true.
	 */
	private static boolean useAudioCache() {
		return true;
	}

	/**
	 * Formats a player position for the elapsed-time label through TimeFormatter.
	 */
	private static String formatPosition(int position) {
		return TimeFormatter.formatTime(position);
	}

	/**
	 * As written the result is SEQUENTIAL: the local is assigned that value before the null test,
	 * so the fallback to the playlist's or service's mode is not reached. Every playlist built or
	 * installed in this activity therefore gets sequential order.
	 */
	private Playlist.ShuffleMode getPlayMode() {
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
	 * Scrolls to the row index saveListPosition stored, or to the top when nothing was stored yet.
	 */
	private void restoreListPosition() {
		// restore the scroll position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Attaches the current playlist to the list, restores the scroll position, then handles a
	 * pending auto-play request. Called whenever a playlist is built or delivered.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls swap the playlist in and attach the cache service only when bound,
		// so a null service never replaces one already set here.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38353));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		}
		restoreListPosition();

		// Auto-play needs both the playlist and the bound service; if the service connects later,
		// its connection callback does the auto-play instead.
		if (playlist == null || audioService == null) {
			return;
		}
		// Example: an intent with AutoPlayTrack 3 plays track 3 only when the service is stopped
		// or paused on another playlist; if it is playing, or paused on this list, nothing starts.
		// Either way the request is consumed by setting -1.
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(autoPlayTrack);
			}

			autoPlayTrack = -1;
		} else {
			if (!autoPlayPending) {
				return;
			}
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(0);
			}
		}
		autoPlayPending = false;
	}

	/**
	 * Selects the position in the playlist and asks the audio service to play it, resuming from
	 * any position the cache service remembers for that episode; binds to the service if no
	 * connection exists yet.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, so nothing plays before the adapter is set up.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.callara.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				// Resumes from the position the cache service keeps for this URI; a negative value
				// adds no SEEK_TO extra.
				int seekPosition = audioCacheService.getPosition(item.uri);
				if (seekPosition >= 0) {
					intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// The same PLAY intent is used to bind when no connection exists; the binding flag
			// keeps onStart from binding again meanwhile.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the playing track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign the playlist field before calling, so the isEqualTo test compares the
		// service's list with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (!currentPlaylist.isEqualTo(playlist)) {
					// If the service holds a different playlist, it is left untouched and keeps
					// playing its own list.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is looked up in the new list, first by equality and
					// then by URI. Example: service index -1 with its current item found at
					// position 2 of the new list gives current index 2.
					if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Playback state is copied whenever the service had a playlist, so rows reflect
				// what the player is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Starts a new CacheSyncTask on AsyncTask's default executor and keeps it so onStop can cancel
	 * it.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Null or empty names return false before any file-system access; otherwise the cache service
	 * maps the name to a path that is checked for existence.
	 */
	private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Looks the label up on first use so it works after onStop cleared other views.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The SAVE intent carries only the file name, so the list to save is published through the
	 * manager's static slot before the service starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.callara.Podcast38353.PlaylistManager.action.SAVE", null, this, Podcast38353_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38353_playlist.json");
		Podcast38353_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state name and its current index
	 * in this activity's private preferences. A -1 from the layout manager, when no row is fully
	 * visible, is stored as 0. commit writes synchronously, so the values are written before
	 * onPause returns.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			// save the scroll position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(KEY_PLAYING_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * With a refresh item the action view is expanded at once and refreshSpinning becomes false;
	 * without one refreshSpinning becomes true so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshSpinner() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshSpinning = pending;
	}

	/**
	 * Without a refresh item only the flag is cleared.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The episode screen gets
	 * only the index; the playlist goes through the manager's static slot, and the launch is
	 * handed to AdLoader.showInterstitial wrapped in an ActivityLauncher.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast38353_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		Podcast38353_PlaylistManager.setLoadedPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog and read by onSaveInstanceState for
	 * its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Managed-dialog ids passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Creates the two managed dialogs: the track-info display and the progress dialog shown while
	 * its data is fetched; any other id goes to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept so onPrepareDialog can fill it every time the dialog is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg, int button) {
									// OK and cancel both clear trackInfoShowing, so a later state
									// save records the dialog as closed.
									trackInfoShowing = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									trackInfoShowing = false;
								}
							})
							.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Indeterminate progress dialog shown while a lookup runs; cancelling it cancels
				// the lookup task and forgets the pending item.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
		switch (id) {
			// Starts a lookup suited to the pending item and leaves the progress dialog up until a
			// callback posts its removal.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams: a URL other than lastBadHtml is queried with Downloader; the
					// last bad one skips the network and shows the dialog with empty stream info.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							// onStreamInfo goes through showTrackInfoFor, which posts to the
							// handler itself; onError posts its own cleanup.
							Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
								@Override
								public void onStreamInfo(StreamInfo result) {
									showTrackInfoFor(item, result);
								}

								@Override
								public void onError(String url, int errorCode) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											pendingTrackItem = null;
											trackInfoTask = null;
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							};
							Downloader downloader = new Downloader(downloadListener);
							trackInfoTask = downloader;
							downloader.execute(new String[] { item.uri });
							return;
						}
						showTrackInfoFor(item, StreamInfo.empty());
						return;
					}
					pendingTrackItem = item;
					TrackInfoListener taskListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// Tags carry no stream status: the dialog shows the item's own title
							// and description with the fetched artist, album and year. No tags
							// means an error.
							if (info != null) {
								// Fields are cleared on the callback's thread at once; all view
								// and dialog work is posted to the handler.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											trackInfoTitle = item.title;
											trackInfoShoutcast = "";
											trackInfoAlbum = info.album;
											trackInfoArtist = info.artist;
											trackInfoYear = info.year;
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											trackInfoShowing = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
								return;
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									pendingTrackItem = null;
									trackInfoTask = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					};
					// Assets are opened through AssetManager with the playlist folder prepended:
					// item URI ep1.mp3 in folder Podcast38353/podcast_playlist_17 opens
					// Podcast38353/podcast_playlist_17/ep1.mp3.
					if (item.isAsset()) {
						AssetInfoTask fsTask = new AssetInfoTask(taskListener);
						trackInfoTask = fsTask;
						try {
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + '/' + assetName;
							}
							fsTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
						return;
					}
					// Any other item is read from its URI by StreamInfoTask.
					StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[] { item.uri });
					return;
				}
				// With no pending item, for example after a cancel, the progress dialog is removed
				// through a post instead of during its own preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			case DIALOG_TRACK_INFO:
				// Fills the dialog from the trackInfo fields. The title falls back to the no-title
				// string; artist, album, year, stream status and description each show heading,
				// divider and text only when their text is non-empty, otherwise all three are
				// GONE.
				if (trackInfoShowing && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						}
						textView.setText(title);
					}
					View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.GONE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.GONE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.GONE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.GONE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a post, so it runs after the
							// new text is laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.GONE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	/**
	 * Clears the lookup fields at once, then on the handler closes the progress dialog, fills the
	 * dialog fields and shows it. A real stream result adds the song title after two line
	 * separators and builds the status block; example: item Morning Show with song Track A gives
	 * Morning Show, a blank line, then Track A. Album, artist and year are always cleared.
	 */
	private void showTrackInfoFor(AudioItem item, StreamInfo result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		final AudioItem trackItem = item;
		final StreamInfo streamResult = result;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String emptyString = "";
					// Compared by reference: only the shared empty instance counts as no result.
					if (streamResult != null && streamResult != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = streamResult.getSongTitle().length() > 0 ? trackItem.title + newLine + newLine + streamResult.getSongTitle() : trackItem.title;
						// Online or offline from a non-zero status, then current and unique
						// listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString(streamResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, streamResult.currentListeners, streamResult.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, streamResult.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, streamResult.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, streamResult.bitrate);

					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = emptyString;
					}
					trackInfoAlbum = emptyString;
					trackInfoArtist = emptyString;
					trackInfoYear = emptyString;
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Both buttons call the same listener, which tells them apart by the button code; dismissing
	 * the dialog any other way calls the cancel listener.
	 */
	private void showPermissionRationale(String permissionRationale, DialogInterface.OnClickListener confirm, DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(permissionRationale)
				.setPositiveButton(android.R.string.ok, confirm)
				.setNegativeButton(android.R.string.cancel, confirm)
				.setOnCancelListener(cancel)
				.create().show();
	}

	/**
	 * Each run flips the elapsed-time label between visible and invisible, with titleBlinkVisible
	 * as the toggle; it does nothing until that view has been looked up.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				int visibility = View.INVISIBLE;
				if (titleBlinkVisible) {
					visibility = View.VISIBLE;
				}
				timeCurrentView.setVisibility(visibility);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// Keeps the seek bar and elapsed time in step with the player while it is playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means no position is known: the bar gets -1 and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(formatPosition(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// Posts itself again after 1000 ms only while playing, so updates stop by
					// themselves on pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
					return;
				}
				isPlaybackLoggingEnabled();
			}
		}
	};

	private boolean titleBlinkVisible = false;
	private int toolbarColor;

	private CacheSnapshot selectedCacheItem;

	/**
	 * True only when the service is bound and holds the same playlist as this screen; prev, next
	 * and the audio receiver depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Keys in this activity's private preferences written by saveListPosition; restoreListPosition
	 * reads back listIndex.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYING_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * True for any non-null URL other than the one stored in lastBadHtml.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Every entry added uses its group id as the action code and its item id as the track
	 * position, which onContextItemSelected reads back. Nothing is added for an invalid position,
	 * and the playback and download entries need a bound cache service.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {

				// Remote episodes not yet downloaded get download, cancel, stream and playback
				// entries based on the cache status and the live service state.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
					if (downloadOptionsShown) {
						boolean download = false;

						String uri = item.uri;

						// We can request a download
						if (audioCacheService != null) {
							CacheItem.CacheState status = audioCacheService.getStatus(uri);
							// Download is offered unless the episode is queued, downloading,
							// downloaded or playing; download-and-play is also withheld while
							// streaming. Example: status NONE offers both.
							if (status != CacheItem.CacheState.QUEUED &&
									status != CacheItem.CacheState.DOWNLOADING &&
									status != CacheItem.CacheState.DOWNLOADED &&
									status != CacheItem.CacheState.PLAYING) {
								download = true;
							}
						}

						if (download) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								// download and play
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							// download
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					boolean downloading = false;

					String uri = item.uri;
					if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService.getStatus(uri);
						if (status == CacheItem.CacheState.DOWNLOADING) {
							downloading = true;
						}
					}

					if (downloading) {
						// cancel download
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean stream = false;

					String streamUri = item.uri;
					if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService.getStatus(streamUri);
						// Streaming is offered unless the episode is already streaming,
						// downloading, downloaded or playing.
						if (status != CacheItem.CacheState.STREAMING &&
								status != CacheItem.CacheState.DOWNLOADING &&
								status != CacheItem.CacheState.DOWNLOADED &&
								status != CacheItem.CacheState.PLAYING) {
							stream = true;
						}
					}

					if (stream) {
						// stream
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// this is playing
					boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (playing && audioService.isPlaying()) {
						// pause
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					// The current track, playing or paused, gets stop, plus rewind when the
					// service position is past 0; any other track gets rewind only when the cache
					// keeps a position past 0.
					if (playing && (audioService.isPlaying() || audioService.isPaused())) {
						// stop
						menu.add(17, position, 0, R.string.audio_context_menu_stop);

						int seekPosition = 0;

						if (audioService != null) {
							seekPosition = audioService.getCurrentPosition();
						}
						if (seekPosition > 0) {
							// rewind
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int position_ms = audioCacheService.getPosition(item.uri);
						if (position_ms > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// this is playing
					boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					// This branch reads the playlist's own playbackState, not the service: play
					// unless the current track is Playing, pause while Playing or Preparing, stop
					// unless Stopped.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!playing || playbackState != AudioService.PlaybackState.Playing) {
						// play
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (playing) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}

						int seekPosition = 0;

						if (audioService != null) {
							seekPosition = audioService.getCurrentPosition();
						}
						if (seekPosition > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int position_ms = audioCacheService.getPosition(item.uri);
						if (position_ms > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete appears only for episodes the cache service reports as downloaded.
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						// delete
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added whenever sharing is enabled, with or without a cache service.
			if (shareEnabled) {
				// share
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Last text written to the track title view; saved and restored with the instance state.
	 */
	private String statusText;

	/**
	 * These three flags gate the ringtone, notification and alarm actions in
	 * onContextItemSelected; all start false.
	 */
	private boolean alarmAllowed = false;

	private boolean notificationAllowed = false;

	private boolean ringtoneAllowed = false;

	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Pending action and track kept across the write-settings and storage-permission round trips;
	 * -1 means none pending.
	 */
	private int permissionRequestCode = -1;

	private int permissionTrackIndex = -1;

	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Back from the write-settings screen, a granted permission continues with the
	 * storage-permission step for the stored action and track; a refusal drops the pending action.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					applyRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array, as when the request was interrupted, counts as denied. The
		// pending fields are cleared afterwards in every case, including codes handed to the base
		// class.
		switch (requestCode) {
			case REQUEST_RINGTONE_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SOUND_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and plays its current index, or 0 when there
			// is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service when it plays this list; otherwise only the
				// playlist's selection moves and the rows redraw.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// The item id carries the track position, set as the item id in populateContextMenu.
		if (id != -1) {
			// The group id names the action set by populateContextMenu; unknown groups go to the
			// base class.
			final int groupId = item.getGroupId();
			switch (groupId) {
				case 6: // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 1: // ringtone
					// Each sound action runs only when its flag allows; with settings writable it
					// goes to the storage-permission step, otherwise the user is first asked to
					// grant write-settings permission.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							applyRingtoneWithPermission(REQUEST_RINGTONE_EXTERNAL_STORAGE, id);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE_EXTERNAL_STORAGE, id);
						}
					}
					break;
				case 2: // notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							applyRingtoneWithPermission(REQUEST_SOUND_EXTERNAL_STORAGE, id);
						} else {
							requestWriteSettingsPermission(REQUEST_SOUND_EXTERNAL_STORAGE, id);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							applyRingtoneWithPermission(REQUEST_ALARM_EXTERNAL_STORAGE, id);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM_EXTERNAL_STORAGE, id);
						}
					}
					break;
				case 4: // share
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String title = buildNowPlayingText(audioItem);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, ResourceLookup.getName(this, defaultLabelId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// The play command is wrapped in a PendingIntent with a fresh request code and
				// handed to the cache service, directly when bound or inside a DOWNLOAD intent
				// otherwise. Live streams and non-remote items are skipped.
				case 11: // download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.nextId();
							PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
							if (playPendingIntent != null) {
								if (audioCacheService == null) {
									Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.callara.extra.AUTOPLAY", true);
									intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								} else {
									audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Podcast38353.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Without a bound cache service the download is requested through an
							// intent with AUTOPLAY false.
							if (audioCacheService == null) {
								Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.callara.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.download(audioItem.uri, false);
							}
						}
					}
					break;
				case 13: // cancel download
					// Cancelling needs the bound service; this action has no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14: // stream
				case 15: // play
					// Stream and play share the same path through playTrackAt.
					playTrackAt(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the position is the service's current track
						// in this same playlist.
						boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(id);
						if (currentTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null) {
						boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(id);
						if (currentTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case 18: // rewind
					if (audioService != null && playlist != null) {
						boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(id);

						boolean refresh = false;

						// Rewinding the current track seeks the service to 0 and clears the stored
						// position; for any other track only the stored position is reset, which
						// needs the cache service.
						if (currentTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String location = playlist.getUri(id);
								audioCacheService.setLevel(location, 0);
							}
							refresh = true;
						} else {
							if (audioCacheService != null) {
								String location = playlist.getUri(id);
								audioCacheService.setLevel(location, 0);
								refresh = true;
							}
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteDownload(audioItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group consumes the event.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds share text as title, a bracketed part from album, artist and abbreviated date where
	 * present, then the URI, wrapped in the listening-to string. Example: title Ep 5 with artist
	 * Host and no album or date gives Ep 5 (Host) followed by the URI. An empty title uses the URI
	 * alone, and a null item wraps an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String date = audioItem.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					Date parsedDate = null;
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							parsedDate = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasDate) {
							parsedDate = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasDate) {
						parsedDate = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}

					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;
				text = title;
			} else {
				String location = audioItem.uri;
				if (location != null && location.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * audioCacheBinding marks a bind in flight and audioCacheBound a live connection.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBinding;
	private boolean audioCacheBound;

	/**
	 * Connects the cache service to this screen: selects its files, attaches it to the adapter and
	 * starts a sync; on disconnect the adapter is detached.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			// The binder exposes the service through its serviceReference.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;

			// Selects the shared cache file and preloads this podcast's own file; a LOADED
			// broadcast for either name starts another sync.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38353_cache.dat");
			useAudioCache();

			// When the service is playing this list it is marked active.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			audioCacheBound = false;
			selectedCacheItem = null;
			useAudioCache();

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(null);
			}
		}
	};

	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Devices reporting PHONE_TYPE_NONE cannot take a ringtone; a missing TelephonyManager counts
	 * as having a radio.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	private AudioService audioService;

	/**
	 * Ties the audio service to this screen's playlist when it connects and runs any pending
	 * auto-play; on disconnect only the bound flag is cleared.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;
			isPlaybackLoggingEnabled();
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same list replaces this screen's
				// object, so rows show the service's current index and state; an empty or missing
				// one is replaced by this screen's list. A different non-empty list is left
				// playing.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setActive(useAudioCache());
						useAudioCache();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(useAudioCache());
				}
				useAudioCache();

				startCacheSync();

				// Plays the requested track without the stopped-or-paused test that
				// setupRecyclerAdapter applies.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Runs even without a playlist, so go-to-current-track follows the new connection.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			audioServiceBound = false;
		}
	};

	/**
	 * audioServiceBinding marks a bind in flight; both flags are reset in onStop after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;

	private int initialRotation = -1;

	/**
	 * -1 means no auto-play request.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * Request codes for startActivityForResult and requestPermissions; each storage code also
	 * selects the sound type when its result arrives.
	 */
	private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;
	private static final int REQUEST_RINGTONE_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_SOUND_EXTERNAL_STORAGE = 2;
	private static final int REQUEST_ALARM_EXTERNAL_STORAGE = 3;

	private int toolbarBaseColor = -0x20000001;

	/**
	 * Below Android M there is no runtime write-settings permission, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending action and track, then explains why system settings access is needed. OK
	 * opens the system page; cancel, back or the negative button drop the pending action.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int permissionTrackIndex) {
		this.permissionRequestCode = permissionRequestCode;
		this.permissionTrackIndex = permissionTrackIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the write-settings page for this app's own package; the
								// result arrives in onActivityResult with
								// REQUEST_CHANGE_SYSTEM_SETTINGS.
								intent.setData(Uri.parse("package:com.callara"));
								startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Podcast38353.this.permissionRequestCode = -1;
								Podcast38353.this.permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						Podcast38353.this.permissionRequestCode = -1;
						Podcast38353.this.permissionTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Stores the pending action, then either asks for storage permission, with an explanation when
	 * Android says one is due, or applies the sound at once when permission is already granted. A
	 * granted request continues in onRequestPermissionsResult with the stored track.
	 */
	private void applyRingtoneWithPermission(int requestCode, int index) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permissionRationale = getString(R.string.file_save_permission_request);
				showPermissionRationale(permissionRationale,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored request code, which equals the
										// requestCode set at the start of this call.
										ActivityCompat.requestPermissions(Podcast38353.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission already granted: the action runs now and the pending fields are cleared.
			switch (requestCode) {
				case REQUEST_RINGTONE_EXTERNAL_STORAGE:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SOUND_EXTERNAL_STORAGE:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_EXTERNAL_STORAGE:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}


	/**
	 * Applies the mode to the service and to this playlist, persists it, and shows a toast only
	 * when a non-empty message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// The mode is stored by enum name under REPEAT_MODE in a fixed private preferences file.
		SharedPreferences preferences = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}

	}

	private TextView trackTitleView;

	/**
	 * Keeps the text in statusText for the saved state even when the title view cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and a phone radio for the ringtone type; only then is SetRingtoneService started
	 * with the item, folder and type. Each failed check shows its own toast.
	 */
	private void setAsRingtoneOrSound(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the three RingtoneManager types to their label strings; any other type throws
	 * IllegalArgumentException, and callers pass only those three.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: labelId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: labelId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: labelId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(labelId);
	}

}
