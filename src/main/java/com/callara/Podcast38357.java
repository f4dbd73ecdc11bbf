/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the playlist from
 * resource string arrays or asks Podcast38357_PlaylistManager to load or expand it; the outcome
 * comes back as a local broadcast to PlaylistManagerReceiver, which swaps in the shared playlist
 * and hands it to the audio service. onStart binds both services and registers four local
 * receivers, and onStop unbinds, unregisters and may save the playlist, so this wiring is rebuilt
 * on every start. A CacheUpdateTask brings cache entries' download flags and play states into line
 * with the files on disk and with the service's current track, then refreshes the adapter.
 * Context-menu entries carry the action in their group id and the track position in their item id;
 * ringtone actions pass through write-settings and storage permission prompts before
 * SetRingtoneService is started.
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
import android.graphics.Color;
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

/**
 * Acts as the list adapter's episode-click and context-menu listener, and as the click listener
 * for the player buttons; all three routes read the shared playlist, audioService and
 * audioCacheService fields.
 */
public class Podcast38357 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Gates the download-and-play and download-only entries in populateContextMenu; it is static, so
   * every instance of this activity shares one value.
   */
  private static boolean downloadOptionsEnabled;
  /**
   * Static, so one helper serves every instance; isParentReachable passes it this activity and the
   * "material" key.
   */
  private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Set in the audio connection's onServiceConnected and cleared on disconnect or in onStop.
   */
  private boolean audioBound = false;
  /**
   * Set just before bindService, so a second onStart while the connection is still pending does
   * not bind twice; onStop resets it together with audioBound.
   */
  private boolean audioBindRequested = false;
  /**
   * Taken from the binder's serviceReference when the connection comes up, so it can be null
   * before that; it is cleared in onDestroy, not on disconnect.
   */
  private AudioService audioService = null;
  private AudioServiceReceiver audioReceiver = null;
  private AudioCacheService audioCacheService = null;
  private AudioCacheServiceReceiver audioCacheReceiver = null;
  private SetRingtoneReceiver ringtoneReceiver = null;
  private PlaylistManagerReceiver playlistManagerReceiver = null;
  private LocalBroadcastManager localBroadcastManager = null;
  /**
   * The list shown in the adapter; when the audio service already holds the same playlist this
   * field is pointed at the service's instance, so the current index and playback state are shared
   * by both.
   */
  private Playlist playlist = null;
  /**
   * Holds only the most recently started pass, which is the one onStop cancels.
   */
  private CacheUpdateTask cacheUpdateTask = null;
  private String statusText = null;
  private MenuItem refreshMenuItem = null;

  /**
   * Inflated view of track-info dialog 2; the trackInfo* fields below feed it and are written to
   * the saved state so the dialog can be refilled after recreation.
   */
  private View trackInfoView = null;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  /**
   * Track whose info lookup is under way; onSaveInstanceState keeps it so a recreated activity
   * knows a lookup was pending.
   */
  AudioItem pendingAudioItem;
  /**
   * Running info task, cancelled when progress dialog 3 is cancelled or the activity is destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * Compared with a live stream's URI by isNewBadHtml; when they are equal, the metadata download
   * is skipped and empty stream info is shown instead. It is saved and restored with the instance
   * state.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from the playlist manager service instead of the fixed resource
   * arrays; it decides whether onRestart reloads and onStop saves.
   */
  private boolean playlistExpandable = false;
  /**
   * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
   * replays it.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when false.
   */
  private boolean needRefreshAction;

  private boolean retainingInstance;
  private boolean cacheBound = false;
  /**
   * Same guard role as audioBindRequested, for the cache service binding.
   */
  private boolean cacheBindRequested = false;
  private boolean autoPlayPending;

  /**
   * Resource id from ResourceLookup, used to name the podcast in share text when a track gives no
   * text; -1 means not looked up yet.
   */
  int defaultTitleId = -1;
  /**
   * Ringtone request in progress: 1 ringtone, 2 notification sound, 3 alarm, matching the
   * context-menu groups and the permission request codes; -1 for both fields means nothing is
   * pending.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionPosition = -1;

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private Toast toast = null;
  private int cachedPosition = -536870913;
  private int cachedDuration = -536870913;
  /**
   * Keeps its last value when the toolbar swatch is white.
   */
  private int toolbarColor;
  /**
   * These four flags decide which ringtone, notification, alarm and share entries the context menu
   * offers and acts on.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  private CacheSnapshot playlistRequest;
  private boolean blinkVisible = false;
  /**
   * Used to move results of background info tasks onto the main thread before any dialog is
   * touched.
   */
  private final Handler handler = new Handler();  // Must be created on UI thread

  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
   * once, by the audio connection or by refreshAdapter, whichever sees both a playlist and the
   * service first.
   */
  private int autoPlayTrack = -1;

  /**
   * Wraps createPlayIntent in a service PendingIntent. Intents that differ only in extras compare
   * equal for PendingIntent, so a distinct requestId is what keeps one track's pending intent from
   * being handed out again for another track.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestId) {
    Intent intent = createPlayIntent(context, playlist, trackIndex, title);
    return PendingIntent.getService(context, requestId, intent, 0);
  }

  /**
   * Builds a PLAY intent for AudioService that names the track index, player type 2, the playlist
   * id and the manager's prefix, and adds the title only when it is non-empty. It also carries a
   * PendingIntent that, when sent, starts the playlist manager loading Podcast38357_playlist.json.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
    Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38357_PlaylistManager.getPrefix());
    if (title != null && !title.isEmpty()) {
      intent.putExtra("com.callara.extra.TITLE", title);
    }

    Intent localIntent = Podcast38357_PlaylistManager.createLoadIntent(context, "Podcast38357_playlist.json");
    intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, IdGenerator.nextId(), localIntent, 0));
    return intent;
  }

  /**
   * Runs when the audio service binding comes up. An empty service gets this playlist; a service
   * already holding the same playlist makes this activity adopt the service's instance; a service
   * busy with another playlist is left alone. Either way the cache pass is started and any pending
   * auto-play is carried out.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder only holds a reference, so get() can give null; the null check below covers
      // that case.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioBound = true;
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A null or empty service playlist means nothing is loaded there, so this list becomes the
        // service's list.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          // Adopting the service's instance keeps the current index and playback state in one
          // object, and the adapter is repointed so rows show that same object.
          playlist = servicePlaylist;
          audioService.playerType = 2;
          audioService.setActive(true);

          // Update adapter with service playlist reference
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Now that the service state is known, the cache pass can mark the current track as
        // playing, streaming or paused.
        startCacheUpdate();

        // Automatically start playing the requested track
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);  // Start from the first track
          autoPlayPending = false;
        }
      }
      // The goto-current-track item depends on audioService, so the menu is rebuilt now that it
      // exists.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      audioBound = false;
    }
  };

  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Once connected, the cache service is told which cache files to use, the adapter gets the
      // service so rows can show download state, and a cache pass starts.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // The two names set here are the ones the LOADED broadcast handler checks before starting
      // another cache pass.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast38357_cache.dat");
      // Reactivates the audio service only when it is playing this same playlist.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setActive(true);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheService(audioCacheService);
      }
      startCacheUpdate();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The adapter drops the service as well, so rows stop reading cache state from a
      // disconnected service.
      playlistRequest = null;

      // Remove cached data
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheService(null);
      }
    }
  };

  /**
   * Each run flips the current-time text between visible and invisible, giving a blink;
   * blinkVisible holds the state for the next run.
   */
  private BlinkTimer progressRunnable = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Copies the service's position into the seek bar and time text, then reposts itself one second
   * later only while the service is playing, so polling stops once playback halts. A position of
   * -1 shows "0:00".
   */
  private Runnable seekRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatTime(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(seekRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Background pass over the playlist that reconciles each cache entry with the files on disk and
   * with the audio service's current track. It returns true when any entry was changed, and
   * onPostExecute then redraws the list.
   */
  final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
    // Services are captured when the task is made, so a pass still running after onStop keeps
    // working with the instances it started with.
    private final AudioCacheService audioCacheService = Podcast38357.this.audioCacheService;
    private final AudioService audioService = Podcast38357.this.audioService;

    /**
     * Same test as the activity's isCachedFileAvailable, but against the service captured when
     * this task was made.
     */
    private boolean isCachedFileAvailable(String path) {
      return audioCacheService != null && path != null && path.length() > 0
          && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean updated = false;
      // Read once into a local, so the whole pass works on one list even if the field is replaced
      // while it runs.
      Playlist playlist = Podcast38357.this.playlist;
      if (playlist != null && audioCacheService != null) {
        // When external storage is unavailable, every downloaded entry is treated as missing and
        // its flag is cleared.
        boolean useExternal = StorageUtils.isExternalStorageAvailable();
        boolean autoDownload = StorageUtils.isDownloadAllowed();
        if (audioService != null) {
          // playing is true only when the service holds this same playlist; currentItem is only
          // compared when that holds.
          boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          // The cancel check lets onStop end the pass between items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean currentSong = item.isSameAs(currentItem);
              if (audioCacheService.containsEntry(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                // Example: an entry flagged as downloaded whose file is gone, or with external
                // storage unavailable, has its flag cleared and counts as a change.
                if (cacheItem.downloaded) {
                  // Clear cache DB flag if the downloaded file is not in the external cache
                  if (!(useExternal && isCachedFileAvailable(cacheItem.fileName))) {
                    audioCacheService.setFlag(uri, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (useExternal && isCachedFileAvailable(cacheItem.fileName)) {
                    audioCacheService.setFlag(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued entries start downloading only when downloads are allowed and the item is
                // remote and not a live stream.
                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                  // Start download
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    audioCacheService.download(item.uri, false);
                  }
                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                  // Items that are not the current track of this playlist are no longer playing
                  if (!playing || !currentSong) {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }

              // The current track's state is written on every pass while the service is playing or
              // paused, so the list is redrawn each time even when the state has not changed.
              if (playing && currentSong) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  updated = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // Here a change is counted only when a flag or state is actually written; the continue
          // statements skip entries whose file and flag already agree.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (audioCacheService.containsEntry(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  // Clear cache DB flag if the downloaded file is not in the external cache
                  if (useExternal && isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  audioCacheService.setFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (useExternal && isCachedFileAvailable(cacheItem.fileName)) {
                    audioCacheService.setFlag(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(updated);
    }

    @Override
    // Runs in UI thread
    protected void onPostExecute(Boolean result) {
      // A cancelled or unchanged pass leaves the list untouched.
      if (!isCancelled() && result && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    // Runs in UI thread
    protected void onCancelled() {
    }
  }

  // The audio cache receiver is used to receive events fired from the
  // audio cache service.
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String filePath = intent.getStringExtra("com.callara.extra.FROM_URI");
        if (filePath != null && filePath.length() > 0 && playlist != null) {
          playlist.indexOfUri(filePath);
        }
      } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
        String filePath = intent.getStringExtra("com.callara.extra.FROM_URI");
        if (filePath != null && filePath.length() > 0 &&
            playlist != null && playlist.indexOfUri(filePath) != -1) {
          Toast.makeText(Podcast38357.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.callara.extra.FILENAME");
        // Matches the file names given to the cache service when it connects and in onStart.
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38357_cache.dat"))) {
          startCacheUpdate();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast38357.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  // The audio receiver is used to receive events fired from the audio service.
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
      } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing extra gives 0, so the bar resets to the start.
          int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatTime(position));
        }
      } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.callara.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
        if (text != null) {
          // The error replaces the track title, and setStatusText keeps it in statusText so it
          // survives recreation.
          setStatusText(text);
        }
      }
    }
  }

  // The ringtone service receiver is used to receive events fired from the
  // ringtone service.
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  // The playlist manager receiver is used to receive events that are fired from
  // the playlist manager service.
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.callara.Podcast38357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist field is replaced, because afterwards it would compare
        // against the new list. It is also true when the service holds no playlist.
        boolean wasPlayingPlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();

        // Load the requested playlist
        Playlist newPlaylist = Podcast38357_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          attachPlaylistToService(playlist);
          refreshAdapter();
          savePlaylist();

          if (wasPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("com.callara.Podcast38357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The saved copy could not be used, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.callara.Podcast38357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean wasPlayingPlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();

        // Load the requested playlist
        Playlist newPlaylist = Podcast38357_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          attachPlaylistToService(playlist);
          refreshAdapter();
          if (wasPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        hideRefreshSpinner();
      } else if ("com.callara.Podcast38357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.callara.Podcast38357.PlaylistManager.broadcast.ERROR".equals(action)) {
        String value = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
        if (value != null) {
          // valueOf throws IllegalArgumentException when the extra is not the name of a
          // PlaylistStatus constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return(true);
  }

  @Override
  protected void onToolbarSwatchReady(final int rgb, final int bodyTextColor) {
    // A white swatch is ignored, so toolbarColor keeps its previous value.
    if (rgb != Color.WHITE) {
      toolbarColor = rgb;
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return(false);
  }

  @Override
  protected boolean isDetailActivity() {
    return(false);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return(getString(R.string.Podcast38357_activity_title));
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return("Podcast");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast38357_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Looked up only once per instance, on the first create.
    if (defaultTitleId == -1) {
      defaultTitleId = ResourceLookup.getId(this);
    }

    // Restore other settings from saved instance
    boolean needToGetTrackInfo = false;
    if (savedInstanceState != null) {
      // needToGetTrackInfo becomes true when the info dialog was showing or a lookup was pending;
      // it changes the max age passed to loadPlaylist below.
      needToGetTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = needToGetTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingAudioItem != null) {
        needToGetTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        // Puts any saved status or error text back into the title view.
        setStatusText(statusText);
      }
      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Get intent data
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // The manager is idle, so this create decides whether the playlist is expandable and starts
    // the work itself.
    if (!Podcast38357_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(
              Podcast38357.this,
              R.array.Podcast38357_track_types,
              R.array.Podcast38357_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // 86,400,000 ms is 24 hours; while the info dialog is being restored, a max age of 0 is
        // passed instead.
        loadPlaylist(!showingTrackInfo && !needToGetTrackInfo ? 86400000L : 0L);
      } else {
        // The playlist cannot be expanded, so create it from the resource string arrays.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Podcast38357.this);
        // Same id that expandPlaylist uses, so both paths build what the code treats as one
        // playlist.
        playlistBuilder.id = "Podcast38357/podcast_playlist_1";
        Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.addTracks(
            Podcast38357.this,
            R.array.Podcast38357_track_files,
            R.array.Podcast38357_track_titles,
            R.array.Podcast38357_track_descriptions,
            R.array.Podcast38357_track_types);
        loadedBuilder.source = Playlist.PlaylistSource.MANUAL;
        loadedBuilder.shuffleMode = currentShuffleMode();
        loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
        loadedBuilder.itemClassName = "com.callara.Podcast38357_Episode";
        playlist = loadedBuilder.build();

        // For this fixed list the adapter is made right away; on the expandable path it appears
        // when the manager's broadcast arrives.
        refreshAdapter();
      }
    } else {
      // A playlist manager task is already loading or expanding the playlist
      if (savedInstanceState == null) {
        // Only on a fresh create; after recreation these flags already came from the bundle.
        playlistExpandable = Playlist.isExpandable(
            Podcast38357.this,
            R.array.Podcast38357_track_types,
            R.array.Podcast38357_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The spinner is shown only while expanding, not during a plain load.
      if (Podcast38357_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // Volume keys on this screen change the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Get current rotation
    { WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      // Records the rotation at creation time.
      Display display = wm.getDefaultDisplay();
      if (display != null) {
        displayRotation = display.getRotation();
      }
    }
  }

  /**
   * Asks the manager service to load Podcast38357_playlist.json, passing on the allowed age; the
   * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.callara.Podcast38357.PlaylistManager.action.LOAD", null, this,
        Podcast38357_PlaylistManager.class);
    intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38357_playlist.json");
    intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; every caller here passes one of
   * the three handled types, and any other value throws.
   */
  private String ringtoneTypeName(int ringtoneType) {
    int stringId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(stringId);
  }

  /**
   * Gives "podcast_event".
   */
  private static String analyticsEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  @Override
  public void onStart() {
    super.onStart();

    // Determine the default player type preference
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Start audio service
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // If cache service binding request was not started earlier, start it now.
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      // The cache service is both started and bound, so it stays running after onStop unbinds, as
      // a started service does until it is stopped.
      Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound && audioCacheService != null) {
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast38357_cache.dat");
    }

    // Create intent filter to receive broadcasts from audio cache service
    if (audioCacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
      }
    }

    // Create intent filter to receive broadcasts from audio service
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.callara.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    // Create intent filter to receive broadcasts from ringtone service
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.callara.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    // Create intent filter to receive broadcasts from playlist manager services
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.callara.Podcast38357.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.callara.Podcast38357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.callara.Podcast38357.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.callara.Podcast38357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.callara.Podcast38357.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
  }

  /**
   * Runs a chain of checks (storage mounted, playlist present, valid index, not a live stream,
   * phone needed for ringtones), showing a toast and returning at the first that fails. If all
   * pass, SetRingtoneService is started with the item, its folder and the type.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    if (!isExternalStorageMounted()) {
      Toast toast = Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG);
      toast.show();
      return;
    }

    // Ensure playlist is valid
    if (playlist == null) {
      Toast toast = Toast.makeText(this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG);
      toast.show();
      return;
    }

    // Get selected audio item
    AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
    if (audioItem == null) {
      Toast toast = Toast.makeText(this,
          R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG);
      toast.show();
      return;
    }

    // Ensure that the current selected item is not a live stream
    if (audioItem.type.isLiveStream()) {
      Toast toast = Toast.makeText(this,
          getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG);
      toast.show();
      return;
    }

    // Ensure that ringtone can be set
    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast toast = Toast.makeText(this,
          R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG);
      toast.show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  /**
   * A missing TelephonyManager counts as having a phone, so only PHONE_TYPE_NONE blocks ringtones.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony == null) {
      return true;
    }
    return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Before the menu is created the request is only remembered, and onCreateOptionsMenu expands the
   * item later.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenActionReady = false;
    } else {
      startProgressWhenActionReady = true;
    }
  }

  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenActionReady = false;
  }

  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      // Preserve the playlist's shuffle mode across new playlists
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
   * True only when the service holds this same playlist.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * False when the service is not bound or the path is null or empty; otherwise the service turns
   * the stored file name into a full path that is checked on disk.
   */
  private boolean isCachedFileAvailable(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * AudioAsyncTask must be created and run on the UI thread. The field is just replaced, so an
   * earlier pass that is still running carries on to its end.
   */
  private void startCacheUpdate() {
    cacheUpdateTask = new CacheUpdateTask();  // Must be created on UI thread
    if (cacheUpdateTask != null) {
      cacheUpdateTask.execute();
    }
  }

  /**
   * Hands newPlaylist to the service, keeping the service's current track where possible. If the
   * service holds a different playlist, nothing changes. If it holds a copy not equal to the
   * current field, the current index is mapped onto newPlaylist first, and the playback state is
   * copied in both cases.
   */
  private void attachPlaylistToService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // The comparison is with the playlist field, not newPlaylist; when they are equal, no
        // index mapping is done.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keep the current track of the service in the new playlist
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
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the state so the new list shows the same playing or paused state as the service.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * The playlist goes into the shared slot before the SAVE intent is sent, because the manager
   * takes it from there.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.callara.Podcast38357.PlaylistManager.action.SAVE", null, this, Podcast38357_PlaylistManager.class);
    intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38357_playlist.json");
    Podcast38357_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Puts an empty playlist with the fixed id, shuffle and repeat settings into the shared slot,
   * and sends the resource array ids so the manager can fill it and save it afterwards. The result
   * arrives as PLAYLIST_EXPANDED, which hides the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.callara.Podcast38357.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38357_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = "Podcast38357/podcast_playlist_1";
    playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
    playlistBuilder.shuffleMode = currentShuffleMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.itemClassName = "com.callara.Podcast38357_Episode";

    // Build the playlist that will be expanded
    Podcast38357_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
    intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38357_track_files);
    intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38357_track_titles);
    intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38357_track_descriptions);
    intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38357_track_types);
    intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38357_playlist.json");
    intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshSpinner();
  }

  /**
   * Creates the adapter once and afterwards only repoints it at the current playlist and cache
   * service, then restores the scroll position. If auto-play is pending and the service is there,
   * it starts the track.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(Podcast38357.this, this, this,
          playlist, audioCacheService, R.layout.podcast_list_row_podcast38357));
    } else {
      // Update adapter with new playlist reference
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheService(audioCacheService);
        }
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Reads as stopped, or paused on another playlist, since && binds tighter than ||.
        // Example: auto-play track 2 with the service paused on this playlist does not restart it,
        // but the request is still cleared.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);  // Start from the first track
        }
      }
      autoPlayPending = false;
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus playlistStatus = Podcast38357_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Saves the first fully visible row (0 when none is fully visible), plus the playback state and
   * current track when there is a playlist; commit writes synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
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
   * Scrolls back to the row saved by saveListPosition, or to the top when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * The view is looked up lazily, and that lookup is repeated after onStop or playTrack clear the
   * cached reference.
   */
  private void setStatusText(String status) {
    statusText = status;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(status);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Sets the current index, then asks the service to play that track, resuming at the position the
   * cache service stored for its URI when that is zero or more. If the adapter has no item at that
   * index, only the index changes.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
      if (audioCacheService != null) {
        int seekPosition = audioCacheService.getPosition(item.uri);
        if (seekPosition >= 0) {
          intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
        }
      }
      startService(intent);
      // Cleared so the next setStatusText looks the view up again.
      trackTitleView = null;
      // Binding with the same PLAY intent covers a play request made before the connection came
      // up.
      if (!audioBound) {
        audioBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Below API 23 there is no runtime check, so the answer is always true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Remembers the request and offers the system's write-settings screen. Its result comes back as
   * request 50 in onActivityResult, which continues with the storage permission. Cancel or refusal
   * clears the pending request.
   */
  private void requestWriteSettingsPermission(final int type, final int position) {
    pendingPermissionType = type;
    pendingPermissionPosition = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.callara"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
          }
        });
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener onCancel) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancel)
        .create()
        .show();
  }

  /**
   * The type doubles as the permission request code, so onRequestPermissionsResult can tell which
   * sound to set. With the permission already granted the ringtone is set at once; otherwise a
   * rationale dialog or a direct request comes first.
   */
  private void requestStoragePermission(int type, int position) {
    pendingPermissionType = type;
    pendingPermissionPosition = position;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // After the user sees the explanation, try again to request
                    // the permission.
                    ActivityCompat.requestPermissions(
                        Podcast38357.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    // Returns early so the pending request survives until the permission result
                    // arrives.
                    return;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    break;
                }
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
        // The remaining work is done in the onRequestPermissionsResult() callback.
      }
    } else {
      switch (type) {
        case 1:
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionPosition = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionType = -1;
    pendingPermissionPosition = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
          requestStoragePermission(pendingPermissionType, pendingPermissionPosition);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      // Skipped while the manager is already saving or expanding; an expansion started here asks
      // the manager to save when it is done.
      if (!Podcast38357_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    if (audioBound) {
      unbindService(audioServiceConnection);
      audioBound = false;
      audioBindRequested = false;
    }

    // Remove cached data
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheService(null);
    }

    // Disconnect from cache service
    AudioCacheService.saveCache(this, audioCacheService);

    if (cacheBound) {
      unbindService(audioCacheServiceConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }

    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Views cached by lazy lookups are cleared; the spinner is hidden and its pending replay
    // cancelled.
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingAudioItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingAudioItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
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
    // Marks that the instance is being kept over a configuration change; onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position is saved on every pause, so a later create or refresh can restore it.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public void onDestroy() {
    // A lookup still running is cancelled so it cannot post a dialog after destruction.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingAudioItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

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
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        showRefreshSpinner();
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
    // Visible only when the service plays this playlist and it has a current track; the same test
    // guards the handler in onOptionsItemSelected.
    MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    if (menuItem != null) {
      boolean isVisible;
      if (!(
          playlist == null || audioService == null ||
          !playlist.isSamePlaylist(audioService.getPlaylist()) ||
          playlist.getCurrentIndex() == -1
      )) {
        isVisible = true;
      } else {
        isVisible = false;
      }
      menuItem.setVisible(isVisible);
    }

    return (
      super.onPrepareOptionsMenu(menu)
    );
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemSelected = false;
    switch (item.getItemId()) {
      case R.id.refresh: {
        // The position is saved first, so the adapter refresh after expanding scrolls back to it.
        saveListPosition();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        itemSelected = true;
        break;
      }
      case R.id.goto_current_track: {
        Intent intent = null;
        int currentTrack = -1;
        // Assigns currentTrack inside the condition; the detail screen gets the index, and the
        // playlist through the shared slot.
        if (!(
            playlist == null || audioService == null ||
                !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                (currentTrack = playlist.getCurrentIndex()) == -1
        )) {
          intent = new Intent(this, Podcast38357_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentTrack);
          Podcast38357_PlaylistManager.setSharedPlaylist(playlist);
        }
        if (intent != null) {
          startActivity(intent);
        } else {
          Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
          toast.show();
        }
        itemSelected = true;
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          itemSelected = true;
          setRepeatMode(repeatMode, null);
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          itemSelected = true;
          setRepeatMode(repeatMode, null);
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          itemSelected = true;
          setRepeatMode(repeatMode, null);
        }
        break;
      }
      case R.id.preferences: {
        // Launch preferences
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        itemSelected = true;
        break;
      }
      case R.id.share: {
        String text = "";
        // With an active track the text is the formatted title plus a space and the URI. Without
        // one, the playlist's current item is used, and an empty result falls back to naming the
        // podcast.
        if (audioService != null && audioService.hasActiveTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, ResourceLookup.getName(this, defaultTitleId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        itemSelected = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        itemSelected = true;
        break;
      }
      default: {
        break;
      }
    }
    // Items not handled here go to the base class.
    return(itemSelected || super.onOptionsItemSelected(item));
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int contextType = item.getGroupId();
    if (contextType == 6) {
      // Track info
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          pendingAudioItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }

    Intent intent = null;
    boolean trackEvent = false;
    switch (contextType) {
      case 1:
        // Write-settings permission is checked before storage permission, and each of these three
        // groups does nothing when its feature flag is off.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 4:
        // Share
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String text = buildNowPlayingText(audioItem);
              // Guards an empty share text by naming the podcast instead.
              if (text.length() == 0) {
                text = getString(R.string.listening_to, ResourceLookup.getName(this, defaultTitleId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
      case 11:
        // Download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            int requestCode = IdGenerator.nextId();
            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
            if (pendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
              } else {
                intent = new Intent(
                    "com.callara.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.callara.extra.AUTOPLAY", true);
                intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
              }
              trackEvent = true;
            } else {
              Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
              toast.show();
            }
          }
        }
        break;
      case 12:
        // Download only
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.callara.extra.AUTOPLAY", false);
            } else {
              audioCacheService.download(audioItem.uri, false);
            }
          }
        }
        break;
      case 13:
        // Cancel download
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Stream and play both go through playTrack.
      case 14:
      case 15:
        // Stream or play
        playTrack(position);
        trackEvent = true;
        break;
      // Pause and stop act only on the current track of the playlist the service is playing.
      case 16:
        // Playlists can only be paused if they are the currently selected playlist
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 2;
          audioService.setActive(true);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        }
        break;
      case 17:
        // Playlists can only be stopped if they are the currently selected playlist
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 2;
          audioService.setActive(true);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        }
        break;
      case 18:
        // Rewind
        if (audioService != null && playlist != null) {
          boolean updateAdapter = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);
            // Reset the stored position of the cached track
            if (audioCacheService != null) {
              audioCacheService.setLevel(playlist.getUri(position), 0);
            }
            updateAdapter = true;
          } else if (audioCacheService != null) {
            audioCacheService.setLevel(playlist.getUri(position), 0);
            updateAdapter = true;
          }
          if (updateAdapter) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        // Delete
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService == null) {
              intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
            } else {
              audioCacheService.deleteDownload(audioItem.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Intents prepared by the cases above for an unbound cache service, or a pause or stop
    // request, are started here.
    if (intent != null) {
      startService(intent);
    }
    if (trackEvent) {
      analyticsEventName();
      getActivityTitleForAnalytics();
    }
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(Podcast38357.this)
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
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(Podcast38357.this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the task and drops the pending item, so a late
            // result does not open the info dialog.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingAudioItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return(dialog);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id,  dialog);
    switch (id) {
      case 3:
        final AudioItem item = pendingAudioItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              pendingAudioItem = item;
              Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
                @Override
                public void onStreamInfo(StreamInfo result) {
                  showTrackInfo(item, result);
                }

                @Override
                public void onError(String errorText, int errorCode) {
                  showTrackInfo(item, null);
                }
              };
              Downloader downloader = new Downloader(downloadListener);
              pendingTask = downloader;
              downloader.execute(item.uri);
            } else {
              showTrackInfo(item, StreamInfo.empty());
            }
          } else {
            pendingAudioItem = item;
            TrackInfoListener l = new TrackInfoListener() {
              @Override
              public void onTrackInfo(final TrackInfo result) {
                // The listener may run off the main thread, so the dialog work is posted to the
                // handler.
                pendingTask = null;
                pendingAudioItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      trackInfoTitle = item.title;
                      trackInfoShoutcast = "";
                      trackInfoArtist = result != null ? result.artist : "";
                      trackInfoAlbum = result != null ? result.album : "";
                      trackInfoYear = result != null ? result.year : "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            };
            // Create local asset audio file info task
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(l);
              pendingTask = assetTask;
              try {
                String uri = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "audio" and URI "ep1.mp3" open the asset "audio/ep1.mp3"; an
                // empty or null folder uses the URI alone.
                String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                AssetFileDescriptor fd = getAssets().openFd(fileName);
                assetTask.execute(fd);
              } catch (IOException ex) {
                ex.printStackTrace();
                pendingTask = null;
                pendingAudioItem = null;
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
              // Create remote audio file info task
              StreamInfoTask fetchTask = new StreamInfoTask(l);
              pendingTask = fetchTask;
              fetchTask.execute(item.uri);
            }
          }
        } else {
          // No pending item, so the progress dialog is only removed, after this prepare call
          // returns.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      case 2:
        // Fills only when the info is marked as showing and the view exists; each field below
        // shows its heading, divider and text together, or hides all three.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleHeading = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleHeading != null) {
            String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
            titleHeading.setText(text);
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
                // Posted so the saved scroll offset is applied after the scroll view has been laid
                // out.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);  // Restore last scroll position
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
        break;
    }
  }

  @Override
  public void onEpisodeClick(int position) {
    if (position < 0) {
      return;
    }

    // Launch detail activity here
    Intent intent = new Intent(this, Podcast38357_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);

    Podcast38357_PlaylistManager.setSharedPlaylist(playlist);
    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  @Override
  public void populateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Add download options
      if (audioCacheService != null) {
        if (
            item != null &&
            item.isRemote() && !item.isLiveStream() &&
            (!audioCacheService.isDownloaded(item.uri))
        ) {
          if (downloadOptionsEnabled) {
            boolean canStart = false;
            if (audioCacheService != null) {
              CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
              // Download is offered only when the item is not queued, downloading, downloaded or
              // playing; download-and-play is also left out while it is streaming.
              canStart =
                  status != CacheItem.CacheState.QUEUED &&
                  status != CacheItem.CacheState.DOWNLOADING &&
                  status != CacheItem.CacheState.DOWNLOADED &&
                  status != CacheItem.CacheState.PLAYING;
            }
            if (canStart) {
              if (
                  audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING
              ) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          boolean cancelDownload = audioCacheService != null &&
              audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
          if (cancelDownload) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }
          boolean canStream = false;
          if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
            canStream =
                status != CacheItem.CacheState.STREAMING &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
          }
          if (canStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          // Items can only be controlled if they are in the currently selected playlist
          boolean isCurrent = audioService != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrent && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getPosition(item.uri) > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          // Items can only be controlled if they are in the currently selected playlist
          boolean isPlaying = audioService != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          AudioService.PlaybackState playbackState = playlist.playbackState;
          // isPaused is true when this track is current and the list's state is Playing; only then
          // is Play left out.
          boolean isPaused = isPlaying && playbackState == AudioService.PlaybackState.Playing;
          if (!isPaused) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (isPlaying) {
            boolean canPause =
                (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing);
            if (canPause) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            boolean canStop = playbackState != AudioService.PlaybackState.Stopped;
            if (canStop) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            boolean canRewind = audioService != null && audioService.getCurrentPosition() > 0;
            if (canRewind) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          } else {
            boolean canRewind = audioCacheService.getPosition(item.uri) > 0;
            if (canRewind) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          // Delete is offered only for downloaded items.
          if (item != null && audioCacheService.isDownloaded(item.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Builds "title (artist, album, date) URI" with each missing part left out, and passes it to the
   * listening_to string. Example: title "Ep", artist "A", no album, with a date gives "Ep (A,
   * <short date>) " followed by the URI. Without a title only the URI is used, and a null item
   * gives an empty argument.
   */
  private String buildNowPlayingText(final AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        String text = title;
        if (hasArtist || hasAlbum || hasDate) {
          text = title + " (";
          if (hasArtist) {
            text = text + artist;
            if (hasAlbum) {
              text += ", " + album;
            }
            if (hasDate) {
              Date trackDate = DateParser.parse(date);
              text += ", " + DateUtils.formatDateTime(this,
                  trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasAlbum) {
            text += album;
            if (hasDate) {
              Date trackDate = DateParser.parse(date);
              text += ", " + DateUtils.formatDateTime(this,
                  trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasDate) {
            Date trackDate = DateParser.parse(date);
            text += DateUtils.formatDateTime(this,
                trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          text += ")";
        }
        nowPlayingText = (text.length() > 0 ? text + " " : text) + item.uri;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }
    return(getString(R.string.listening_to, nowPlayingText));
  }

  /**
   * Clears the pending lookup and posts the dialog work to the main thread. Stream info, when
   * present, adds the song title below the item title and builds the status, listener and bitrate
   * lines; artist, album and year are always cleared here.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo result) {
    pendingTask = null;
    pendingAudioItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String shoutcastDescription;
          // Compared by reference with StreamInfo.empty(), and a null result takes the same branch
          // as empty info.
          if (result != null && result != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? (item.title + nl + nl + result.getSongTitle()) : item.title;
            shoutcastDescription =
                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            trackInfoTitle = item.title;
            shoutcastDescription = "";
          }
          trackInfoShoutcast = shoutcastDescription;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for any non-null URI that differs from lastBadHtml; a null URI gives false.
   */
  private boolean isNewBadHtml(String uri) {
    boolean newHtml = false;
    if (uri != null) {
      if (!uri.equals(lastBadHtml)) {
        newHtml = true;
      }
    }
    return(newHtml);
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Starts at the playlist's current index, or at 0 when there is no playlist.
          intent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
          startService(intent);
          analyticsEventName();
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
          RecyclerView.Adapter adapt = recyclerView.getAdapter();
          if (adapt != null) {
            adapt.notifyDataSetChanged();
          }
        } else {
          Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapt = recyclerView.getAdapter();
          if (adapt != null) {
            adapt.notifyDataSetChanged();
          }
        } else {
          Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        } else {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      } else if (id == R.id.indicator_repeat) {
        // Each tap moves the playlist's current repeat mode on to the next one.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            // Repeat one track
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            // Repeat all tracks
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            // Turn off repeat mode
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Applies the mode to the service and the playlist, and persists its name under REPEAT_MODE in
   * the named preferences. One Toast is reused, so quick taps replace its text instead of stacking
   * toasts.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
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
}
