/*
 * Shows a podcast's episode list and ties it to two bound services: AudioService for playback and
 * AudioCacheService for downloads and saved positions. The episode playlist is built directly from
 * resource arrays, or, when those arrays describe an expandable playlist, it is loaded or expanded
 * by the PlaylistManager service, which hands the result back through a static current-playlist
 * slot and a local broadcast. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes each step after saving the playlist and the cache. CacheLoadTask
 * reconciles cached download state with the disk and the player after binds and cache loads. The
 * context menu, toolbar buttons and the track-info dialogs act on the shared playlist field.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the list screen and as the click and context-menu listener for PlaylistAdapter, so row
 * taps arrive in onEpisodeClick and long-press menus are filled by populateContextMenu.
 */
public class Podcast_1586779968_f9bd898923 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

  /**
   * Holds -1 until onCreate fills it from ResourceLookup.getId; the share actions pass it to
   * ResourceLookup.getName when no track text is available.
   */
  int appStateId = -1;
  /**
   * Static, so one helper is shared by every instance; isParentReachable asks it about the
   * "material" key.
   */
  private static AndromoActivity.NavigationHelper featureChecker =
      new AndromoActivity.NavigationHelper();

  private static boolean downloadMenuEnabled;

  /**
   * Passed to PlaylistManager in every load, save and expand request, and inside the reload
   * PendingIntent built by createPlayIntent, so all of them refer to the same stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Podcast_1586779968_f9bd898923_playlist.json";
  /**
   * Preloaded into the cache service after setCurrentFile("audio_cache.dat"); a LOADED broadcast
   * naming either file triggers a new cache reconcile and a list redraw.
   */
  private static final String CACHE_FILENAME = "Podcast_1586779968_f9bd898923_cache.dat";

  /**
   * Id of the progress dialog shown while track metadata is fetched; the fetch itself starts in
   * onPrepareDialog and the dialog is removed once a result or an error arrives.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Id of the dialog that shows the fetched metadata; its text comes from the trackInfo* fields,
   * so it can be rebuilt after a configuration change.
   */
  private static final int DIALOG_TRACK_INFO = 2;

  // Context menu groups.
  private static final int MENU_GROUP_RINGTONE = 1;
  /**
   * Each context menu entry uses the group id to carry the action and the item id to carry the
   * track index, which is how onContextItemSelected tells what to do and to which track.
   */
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_STREAM = 14;
  private static final int MENU_GROUP_PLAY = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_REWIND = 18;
  private static final int MENU_GROUP_DELETE = 19;

  /**
   * Kept so the last status or error message survives onSaveInstanceState and is put back into the
   * title view in onCreate.
   */
  private String statusText;

  /**
   * Set in onServiceConnected and cleared in onDestroy; unbinding in onStop clears only
   * audioServiceBound, so the reference itself outlives the binding.
   */
  private AudioService audioService;

  private boolean audioServiceBound;
  /**
   * Set as soon as bindService is called so onStart and playTrack do not bind a second time before
   * onServiceConnected arrives; onStop clears it together with audioServiceBound.
   */
  private boolean audioServiceBinding;

  /**
   * Set when the cache service connects and cleared in onStop right after unbinding, so every use
   * outside the connection callback checks it for null.
   */
  private AudioCacheService cacheService;

  private CacheSnapshot cacheSnapshot;

  /**
   * The list's data; replaced whenever PlaylistManager reports a loaded or expanded playlist, and
   * swapped for the service's own instance when both describe the same playlist.
   */
  private Playlist playlist;

  private SeekBar progressBar;
  /**
   * Looked up lazily by setCurrentTimeText; a null value forces the next call to find the view
   * again.
   */
  private TextView currentTimeView;
  /**
   * Looked up lazily by setStatusText; playTrack and onStop set it to null so the next status
   * update fetches the view afresh.
   */
  private TextView trackTitleView;
  private int toolbarColor;

  /**
   * Inflated in onCreateDialog for the track-info dialog and reused by onPrepareDialog and
   * onSaveInstanceState to read or restore its scroll position.
   */
  View trackInfoView;
  /**
   * Scroll offset of the description area, saved from the live view and applied again after layout
   * in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose metadata is being fetched; saved as a parcelable so a rotation while the
   * progress dialog is up restarts the fetch.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live stream whose status fetch came back empty, so isNewHtml skips asking
   * again; volatile makes a write from the Downloader callback visible to other threads.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays describe a playlist that PlaylistManager must expand; it drives
   * loading in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * Cleared once consumed by either onServiceConnected or setupAdapter, so at most one of them
   * starts playback at track 0.
   */
  private boolean startPlaybackPending;

  private boolean retainingInstance;

  protected RecyclerView episodeList;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem;
  /**
   * Records a request to show the refresh spinner that arrived before the options menu existed;
   * onCreateOptionsMenu replays it.
   */
  private boolean refreshSpinning;
  /**
   * Decides whether the refresh item stays in the options menu; saved in instance state so it
   * survives rotation.
   */
  private boolean refreshNeeded;
  boolean trackInfoShowing;

  private AudioCacheServiceReceiver cacheServiceReceiver;
  private boolean cacheServiceBinding;
  private boolean cacheServiceBound;

  private AudioServiceReceiver audioServiceReceiver;

  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager localBroadcastManager;

  private CacheLoadTask cacheLoadTask;

  /**
   * Request code of a pending ringtone, notification or alarm save (1, 2 or 3), kept across
   * permission dialogs and the system settings screen; -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Track index paired with pendingRequestCode; both are reset to -1 together on every refusal,
   * cancel or completion.
   */
  private int pendingTrackIndex = -1;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast is reused so rapid repeat-mode taps replace the message instead of queueing several
   * toasts.
   */
  private Toast toast = null;

  private int seekMarkerA = -536870913;
  private int seekMarkerB = -536870913;

  /**
   * onContextItemSelected checks each of these flags before acting on its menu group, and the
   * share flags also decide whether share entries are shown.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareContextEnabled = true;
  private boolean shareOptionEnabled = true;

  /**
   * Flipped by blinkTask on every run; starting from false, the first run hides the time label and
   * the next shows it.
   */
  private boolean timeLabelVisible = false;

  /**
   * Created on the thread that builds the activity, and used to post dialog and toast work from
   * task callbacks.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Display rotation captured at the end of onCreate.
   */
  private int lastRotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
   * whichever of onServiceConnected and setupAdapter first sees a playlist and a service consumes
   * it and resets it to -1.
   */
  private int autoPlayTrack = -1;

  /** Defines callbacks for service binding, passed to bindService() */
  private ServiceConnection audioServiceConnection =
      new ServiceConnection() {
        // Runs on each bind to AudioService and decides whose playlist wins: an empty service gets
        // this playlist, a service already holding the same playlist lends its instance so index
        // and state match, and a service on a different playlist is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          // We've bound to AudioService, cast the IBinder and get the Service instance.
          audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
          audioServiceBound = true;

          // Without a playlist yet, binding only refreshes the menu; PlaylistManagerReceiver and
          // setupAdapter take over once the playlist arrives.
          if (playlist != null && audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p == null || p.size() == 0) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
              audioService.setActive(true);
            } else {
              // The service's instance replaces ours, and the adapter is pointed at it, so list
              // rows show the index and playback state the player really has.
              if (playlist.isSamePlaylist(p)) {
                playlist = p;
                audioService.playerType = 2;
                audioService.setActive(true);
                PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(p);
                }
              }
            }

            // With the player known, the cache reconcile can sync the current item's cache state
            // with what the service is doing.
            startCacheLoadTask();

            // autoPlayTrack takes precedence over startPlaybackPending, and both are cleared here
            // so setupAdapter does not start playback a second time.
            if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              startPlaybackPending = false;
            } else if (startPlaybackPending) {
              playTrack(0);
              startPlaybackPending = false;
            }
          }

          // Rebuilds the options menu so onPrepareOptionsMenu can show "go to current track" now
          // that the service's playlist is known.
          supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
          // Only the bound flag is cleared; the service reference is kept until onDestroy.
          audioServiceBound = false;
        }
      };

  private ServiceConnection cacheServiceConnection =
      new ServiceConnection() {
        // Runs on each bind to the cache service: selects and preloads the cache files,
        // reactivates the player for this playlist, hands the service to the adapter for row state
        // and starts a reconcile.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          // We've bound to AudioCacheService, cast the IBinder and get the Service instance.
          cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
          cacheServiceBound = true;

          // The current file is set before the preload; a LOADED broadcast for either name later
          // triggers another reconcile.
          cacheService.setCurrentFile("audio_cache.dat");
          cacheService.preloadFile(CACHE_FILENAME);

          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            audioService.setActive(true);
          }

          PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
          if (adapter != null) {
            adapter.setCacheService(cacheService);
          }

          startCacheLoadTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
          // Clears the snapshot and the adapter's cache reference so rows stop reading download
          // state from a service that is gone.
          cacheServiceBound = false;
          cacheSnapshot = null;
          PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
          if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
          }
        }
      };

  /**
   * Toggles the current-time label on each tick so it blinks; the test of currentTimeView guards
   * against a view not yet looked up.
   */
  private BlinkTimer blinkTask =
      new BlinkTimer(
          new Runnable() {
            @Override
            public void run() {
              if (currentTimeView != null) {
                // Toggle the current time label so that it blinks.
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
              }
            }
          });

  /**
   * Shows the player's position on the seek bar and time label, then reposts itself after 1000 ms
   * only while the service is playing, so pausing ends the chain; a position of -1 shows "0:00".
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public void run() {
          if (audioService != null && progressBar != null) {
            int position = audioService.getCurrentPosition();
            progressBar.setProgress(position);
            if (position != -1) {
              setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
              setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
              progressBar.postDelayed(Podcast_1586779968_f9bd898923.this.progressUpdater, 1000L);
            }
          }
        }
      };

  /**
   * Wraps the play intent in a service PendingIntent; Android treats PendingIntents that differ
   * only in extras as the same, so callers pass a distinct requestCode per track.
   */
  static PendingIntent createPlayPendingIntent(
      Context context, Playlist playlist, int index, String title, int requestCode) {
    Intent intent = createPlayIntent(context, playlist, index, title);
    PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
    return pendingIntent;
  }

  /**
   * Builds an AudioService PLAY intent for one track with player type 2, the playlist id, the
   * manager's action prefix and an optional title; it also embeds a PendingIntent that loads
   * PLAYLIST_FILENAME, so the service can rebuild the playlist if it has none.
   */
  private static Intent createPlayIntent(
      Context context, Playlist playlist, int index, String title) {
    Intent intent =
        new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.callara.extra.TRACK_INDEX", index);
    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra(
        "com.callara.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast_1586779968_f9bd898923_PlaylistManager.getActionPrefix());
    if (null != title && !title.isEmpty()) {
      intent.putExtra("com.callara.extra.TITLE", title);
    }

    // Include a PendingIntent that we can use to re-create the playlist, if it got lost.
    Intent loadPlaylistIntent =
        Podcast_1586779968_f9bd898923_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
    // IdGenerator.nextId gives each reload PendingIntent its own request code, so one built for an
    // earlier track is not reused with stale extras.
    PendingIntent loadPlaylistPendingIntent =
        PendingIntent.getService(context, IdGenerator.nextId(), loadPlaylistIntent, 0);
    intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

    return intent;
  }

  /**
   * Builds the share text for an item as "title (artist, album, date) uri", leaving out empty
   * parts, and wraps it in the listening_to string; for "Ep" with artist "A" and album "B" it
   * yields "Ep (A, B) <uri>". An item without a title gives only its URI, and a null item gives
   * listening_to with an empty string.
   */
  private String buildTrackDescription(AudioItem item) {
    String description = "";

    if (null != item) {
      String title = item.title;
      if (null != title && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean needArtist = (null != artist && artist.length() > 0);
        boolean needAlbum = (null != album && album.length() > 0);
        boolean needYear = (null != year && year.length() > 0);

        if (needArtist || needAlbum || needYear) {
          String yearStr = title + " (";
          if (needArtist) {
            yearStr += artist;
            if (needAlbum) {
              yearStr += ", " + album;
            }
            if (needYear) {
              // The year field is parsed with DateParser and shown as an abbreviated date such as
              // a month and day, not as the raw string.
              Date yearDate = DateParser.parse(year);
              yearStr += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (needAlbum) {
            yearStr += album;
            if (needYear) {
              Date yearDate = DateParser.parse(year);
              yearStr += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (needYear) {
            Date yearDate = DateParser.parse(year);
            yearStr += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          title = yearStr + ")";
        }

        // The space separates the decorated title from the URI that follows.
        if (title.length() > 0) {
          title += " ";
        }
        String descriptionStr = title + item.uri;
        description = descriptionStr;
      } else {
        String descriptionStr = item.uri;
        if (null != descriptionStr && descriptionStr.length() > 0) {
          description = item.uri;
        }
      }
    }

    description = getString(R.string.listening_to, description);

    return description;
  }

  /**
   * Remembers the request, then ensures the storage write permission: with a rationale due it asks
   * through a dialog, without one it asks the system directly, and if already granted it performs
   * the save at once. The same code 1, 2 or 3 is the permission request code, so
   * onRequestPermissionsResult can map the answer back to a ringtone type.
   */
  private void handleSaveRequest(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener; only OK asks the system, any other button
                // clears the pending request.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Podcast_1586779968_f9bd898923.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(
            this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does nothing but
      // is still cleared below.
      switch (requestCode) {
        case 1:
          setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks PlaylistManager to load the stored playlist, accepting a copy no older than
   * maxAgeMilliseconds; the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
   * starts an expansion.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent =
        new Intent(
            "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.action.LOAD",
            null,
            this,
            Podcast_1586779968_f9bd898923_PlaylistManager.class);
    intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra(
        "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Yields "podcast_event".
   */
  private static String getAnalyticsEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Stores the text for instance state and shows it in the title view if that view can be found.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (null == trackTitleView) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (null != trackTitleView) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (null == currentTimeView) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (null != currentTimeView) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Shows metadata for a live stream: the task fields are cleared at once, and the dialog work is
   * posted to uiHandler so it runs on the handler's thread. The title gets the stream's current
   * song appended after two line separators, the status lines are gathered into one block, and
   * artist, album and year are emptied so onPrepareDialog hides those rows.
   */
  private void showTrackInfo(final AudioItem trackInfoItem, final StreamInfo streamInfo) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;

    if (null != uiHandler) {
      uiHandler.post(
          new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);

              String shoutcastData = "";
              String trackTitle;
              String lineSep = System.getProperty("line.separator");
              // StreamInfo.empty() is compared by identity, so only that shared instance, or null,
              // counts as having no status data.
              if (null == streamInfo || streamInfo == StreamInfo.empty()) {
                trackTitle = trackInfoItem.title;
              } else {
                if (streamInfo.getSongTitle().length() > 0) {
                  trackTitle = trackInfoItem.title + lineSep + lineSep + streamInfo.getSongTitle();
                } else {
                  trackTitle = trackInfoItem.title;
                }

                // A non-zero status selects the online text; each status line ends with a line
                // separator except the last, the bitrate.
                shoutcastData =
                    getString(
                            streamInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                        + lineSep;
                shoutcastData +=
                    getString(
                            R.string.metadata_current_listeners,
                            streamInfo.currentListeners,
                            streamInfo.uniqueListeners)
                        + lineSep;
                shoutcastData +=
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep;
                shoutcastData +=
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep;
                shoutcastData += getString(R.string.metadata_bitrate, streamInfo.bitrate);
              }

              trackInfoTitle = trackTitle;
              trackInfoShoutcast = shoutcastData;
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = trackInfoItem.description;

              trackInfoScrollY = 0;

              trackInfoShowing = true;
              showDialog(DIALOG_TRACK_INFO);

              isNewHtml(trackInfoItem.uri);
            }
          });
    }
  }

  /**
   * Builds an OK and Cancel dialog; both buttons report through clickListener, and a back press or
   * outside tap goes to cancelListener.
   */
  private void showPermissionDialog(
      String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
    dialog.show();
  }

  /**
   * Returns false for a null service or an empty or null path; otherwise it checks the path that
   * the cache service maps the name to.
   */
  private boolean isFilePresent(AudioCacheService service, String path) {
    return service != null
        && path != null
        && path.length() > 0
        && new File(service.getFilePath(path)).exists();
  }

  /**
   * Returns false for a null key and for the stream whose last status fetch came back empty.
   */
  private boolean isNewHtml(String streamKey) {
    return streamKey != null && !streamKey.equals(lastBadHtml);
  }

  // Hands the given playlist to the audio service, keeping the service's current track and state.
  private void adoptServicePlaylist(Playlist newPlaylist) {
    // If the service's playlist is a different playlist, the service keeps it; if it is the same
    // playlist but not equal to ours, the service's current track is carried into newPlaylist. The
    // service index is kept while it still points at the service's current item; otherwise the
    // item is looked up in newPlaylist, first as an item and then by URI. Example: service index
    // -1 with current item X at position 5 of newPlaylist sets the index to 5.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          int current = servicePlaylist.getCurrentIndex();
          if (current == -1
              || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              current = newPlaylist.indexOf(currentItem);
              if (current == -1) {
                current = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              current = -1;
            }
          }

          // A lookup that failed leaves -1, which is not a valid index, so newPlaylist keeps its
          // own current index.
          if (newPlaylist.isValidIndex(current)) {
            newPlaylist.setCurrentIndex(current);
          }
        }

        // The player state is copied so the context menu and list rows, which read
        // playlist.playbackState, reflect what the service is really doing.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // Reached also when the service has no playlist, which then simply receives newPlaylist.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Each call starts a fresh reconcile and keeps it in the field; onStop cancels the task held
   * there.
   */
  private void startCacheLoadTask() {
    cacheLoadTask = new CacheLoadTask();
    if (cacheLoadTask != null) {
      cacheLoadTask.execute(new Void[0]);
    }
  }

  /**
   * Saves the first fully visible row, the playback state name and the current index in the
   * activity's private preferences; commit writes synchronously, so the values are stored before
   * onPause returns. restoreScrollPosition reads listIndex back.
   */
  private void saveListState() {
    if (null != layoutManager) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (firstVisible == RecyclerView.NO_POSITION) {
        // No fully visible item; fall back to the top of the list.
        firstVisible = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (null != editor) {
          editor.putInt("listIndex", firstVisible);

          if (null != playlist) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
   * shared preferences file named here, and shows message only when it is non-empty; the options
   * menu passes null, so its changes are silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs =
        getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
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

  private boolean isCurrentPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Below API 23 writing system settings needs no runtime grant, so true is returned; from API 23
   * on the user must allow it in system settings.
   */
  private boolean canWriteSettings() {
    boolean permitted = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      permitted = Settings.System.canWrite(this);
    }
    return permitted;
  }

  /**
   * Remembers the request and, on OK, opens the system write-settings screen for this package with
   * request code 50; onActivityResult then resumes handleSaveRequest if the grant was given.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(
        message,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.callara"));
                  startActivityForResult(intent, 50);
                  break;
                }

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Marks track i as current, then, if the adapter has that item and the service is present, hands
   * over the playlist and sends the play action with the track index. A saved position from the
   * cache service is passed as SEEK_TO, so a partly played episode resumes; a negative position
   * means none is stored.
   */
  private void playTrack(final int i) {
    if (playlist != null) {
      playlist.setCurrentIndex(i);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(i);
    }

    if (null != item && audioService != null) {

      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.callara.extra.TRACK_INDEX", i);

      if (cacheService != null) {
        int position = cacheService.getPosition(item.uri);
        if (position >= 0) {
          intent.putExtra("com.callara.extra.SEEK_TO", position);
        }
      }
      startService(intent);

      // Clearing the view makes the next status update look the title view up again.
      trackTitleView = null;

      // The play intent doubles as the bind intent, so a service started here is also bound and
      // reaches onServiceConnected.
      if (!audioServiceBound) {
        audioServiceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * A missing TelephonyManager is treated as a phone, so only a reported PHONE_TYPE_NONE blocks
   * setting a ringtone.
   */
  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Maps a RingtoneManager type to its display name for error messages; any other type throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType) {
    String selector;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        selector = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        selector = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        selector = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return selector;
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
   * for ringtones only, phone service, toasting the first failure. When all pass,
   * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
   * broadcast.
   */
  private void setAsRingtoneOrSound(int i, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(i)) audioItem = playlist.getItem(i);

        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
          } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Builds an empty playlist with this screen's id and modes, makes it the manager's current
   * playlist, and asks PlaylistManager to expand it from the four resource arrays and save it
   * afterwards. Completion arrives as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING; both
   * stop the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent =
        new Intent(
            "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast_1586779968_f9bd898923_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Podcast_1586779968_f9bd898923/podcast_playlist_15";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = resolveShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.itemClassName = "com.callara.Podcast_1586779968_f9bd898923_Episode";

    Playlist newPlaylist = builder.build();

    Podcast_1586779968_f9bd898923_PlaylistManager.setCurrentPlaylist(newPlaylist);

    intent.putExtra(
        "com.callara.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast_1586779968_f9bd898923_track_files);
    intent.putExtra(
        "com.callara.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast_1586779968_f9bd898923_track_titles);
    intent.putExtra(
        "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast_1586779968_f9bd898923_track_descriptions);
    intent.putExtra(
        "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast_1586779968_f9bd898923_track_types);

    intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (null != layoutManager) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Creates the adapter the first time and afterwards only swaps in the current playlist and cache
   * service, then restores the scroll position. Pending auto-play starts only when the service is
   * stopped, or paused on a different playlist, so a track already playing is not interrupted;
   * autoPlayTrack is cleared even when nothing starts.
   */
  private void setupAdapter() {
    if (null != episodeList) {
      if (episodeList.getAdapter() == null) {
        episodeList.setAdapter(
            new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                cacheService,
                R.layout.podcast_list_row_podcast_1586779968_f9bd898923));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
        if (null != adapter) {
          adapter.setPlaylist(playlist);
          if (cacheService != null) {
            adapter.setCacheService(cacheService);
          }
        }
      }

      restoreScrollPosition();

      if (playlist != null && audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
            playTrack(autoPlayTrack);
          }

          autoPlayTrack = -1;
        } else if (startPlaybackPending) {
          boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
            playTrack(0);
          }
        }

        startPlaybackPending = false;
      }
    }
  }

  private Playlist.ShuffleMode resolveShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    if (null == shuffleMode) {
      if (null != playlist) {
        shuffleMode = playlist.shuffleMode;
      } else if (null != audioService) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Expanding the refresh item's action view shows the spinner; without a menu yet, the request is
   * kept in refreshSpinning for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (null != refreshMenuItem) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      // wait for onCreateOptionsMenu.
      refreshSpinning = true;
    }
  }

  /**
   * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not start a
   * spinner that was already stopped.
   */
  private void stopRefreshAnimation() {
    if (null != refreshMenuItem) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  /**
   * Makes this playlist the manager's current playlist and asks PlaylistManager to save it to
   * PLAYLIST_FILENAME; the manager answers with PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent(
            "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast_1586779968_f9bd898923_PlaylistManager.class);
    intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    Podcast_1586779968_f9bd898923_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Negative indices are ignored; otherwise the episode screen opens for track i with CLEAR_TOP,
   * the playlist is set as the manager's current one before launch, and AdLoader.showInterstitial
   * runs the ActivityLauncher.
   */
  @Override
  public final void onEpisodeClick(int i) {
    if (i < 0) {
      return;
    }

    Intent intent = new Intent(this, Podcast_1586779968_f9bd898923_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", i);
    Podcast_1586779968_f9bd898923_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  @Override
  public final void populateContextMenu(ContextMenu menu, int i) {
    if (playlist != null && playlist.isValidIndex(i)) {
      AudioItem item = playlist.getItem(i);
      if (null != item) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (cacheService != null) {
        if (item != null
            && item.isRemote()
            && !item.isLocalFile()
            && !cacheService.isDownloaded(item.uri)) {

          if (downloadMenuEnabled) {
            boolean downloadable = false;
            String itemUri = item.uri;
            if (cacheService != null) {
              // An item already queued, downloading, downloaded or playing offers no download
              // entries.
              CacheItem.CacheState downloading = cacheService.getStatus(itemUri);
              downloadable =
                  downloading != CacheItem.CacheState.QUEUED
                      && downloading != CacheItem.CacheState.DOWNLOADING
                      && downloading != CacheItem.CacheState.DOWNLOADED
                      && downloading != CacheItem.CacheState.PLAYING;
            }

            if (downloadable) {
              // "Download and play" is left out while the item streams, since it is already
              // playing; plain download stays available.
              if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(
                    MENU_GROUP_DOWNLOAD_AND_PLAY,
                    i,
                    Menu.NONE,
                    R.string.audio_context_menu_download_and_play);
              }

              menu.add(MENU_GROUP_DOWNLOAD, i, Menu.NONE, R.string.audio_context_menu_download);
            }
          }

          String itemUri = item.uri;
          boolean undownloadable =
              cacheService != null
                  && cacheService.getStatus(itemUri) == CacheItem.CacheState.DOWNLOADING;

          if (undownloadable) {
            menu.add(
                MENU_GROUP_CANCEL_DOWNLOAD, i, Menu.NONE, R.string.audio_context_menu_cancel_download);
          }

          itemUri = item.uri;
          boolean streamUrl = false;
          if (cacheService != null) {
            CacheItem.CacheState caching = cacheService.getStatus(itemUri);
            // Streaming is offered only when the item is not already streaming, downloading,
            // downloaded or playing.
            streamUrl =
                caching != CacheItem.CacheState.STREAMING
                    && caching != CacheItem.CacheState.DOWNLOADING
                    && caching != CacheItem.CacheState.DOWNLOADED
                    && caching != CacheItem.CacheState.PLAYING;
          }

          if (streamUrl) {
            menu.add(MENU_GROUP_STREAM, i, Menu.NONE, R.string.audio_context_menu_stream);
          }

          boolean isCurrentPlaylistActive =
              audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());

          boolean isCurrentItem = isCurrentPlaylistActive && playlist.isCurrentIndex(i);

          if (isCurrentItem && audioService.isPlaying()) {
            menu.add(MENU_GROUP_PAUSE, i, Menu.NONE, R.string.audio_context_menu_pause);
          }

          // For the current item, stop appears while playing or paused and rewind once the
          // position is past 0; for any other item, rewind appears when the cache holds a saved
          // position.
          if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(MENU_GROUP_STOP, i, Menu.NONE, R.string.audio_context_menu_stop);

            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(MENU_GROUP_REWIND, i, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          } else if (cacheService.getPosition(item.uri) > 0) {
            menu.add(MENU_GROUP_REWIND, i, Menu.NONE, R.string.audio_context_menu_rewind);
          }
        } else {
          boolean isCurrentPlaylistActive =
              audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());

          boolean isCurrentItem = isCurrentPlaylistActive && playlist.isCurrentIndex(i);

          // This state was copied from the service in adoptServicePlaylist, so it reflects the
          // player even when this list is not the one playing.
          AudioService.PlaybackState playerState = playlist.playbackState;

          // Play is offered for every row except the current one while it plays.
          if (!isCurrentItem || playerState != AudioService.PlaybackState.Playing) {
            menu.add(MENU_GROUP_PLAY, i, Menu.NONE, R.string.audio_context_menu_play);
          }

          if (isCurrentItem) {
            if (playerState == AudioService.PlaybackState.Playing
                || playerState == AudioService.PlaybackState.Preparing) {
              menu.add(MENU_GROUP_PAUSE, i, Menu.NONE, R.string.audio_context_menu_pause);
            }

            if (playerState != AudioService.PlaybackState.Stopped) {
              menu.add(MENU_GROUP_STOP, i, Menu.NONE, R.string.audio_context_menu_stop);
            }

            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(MENU_GROUP_REWIND, i, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          } else if (cacheService.getPosition(item.uri) > 0) {
            menu.add(MENU_GROUP_REWIND, i, Menu.NONE, R.string.audio_context_menu_rewind);
          }

          if (item != null && cacheService.isDownloaded(item.uri)) {
            menu.add(MENU_GROUP_DELETE, i, Menu.NONE, R.string.audio_context_menu_delete);
          }
        }
      }

      if (shareContextEnabled) {
        menu.add(MENU_GROUP_SHARE, i, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1586779968_f9bd898923_activity_title);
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
    return featureChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 comes back from the write-settings screen; if the grant was given and a save
   * is pending, handleSaveRequest continues with the storage permission step, otherwise the
   * pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          handleSaveRequest(pendingRequestCode, pendingTrackIndex);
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

  /**
   * Handles the player buttons. Play hands the playlist to the service and plays its current
   * index, or 0 without a playlist; prev and next go through the service when this playlist is the
   * active one, otherwise they only move the local index and redraw the list.
   */
  @Override
  public void onClick(View v) {
    if (null != v) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra(
              "com.callara.extra.TRACK_INDEX",
              null != playlist ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
          startService(intent);
          String event = getAnalyticsEventName();
          String screen = getActivityTitleForAnalytics();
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
        if (isCurrentPlaylistActive()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = episodeList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isCurrentPlaylistActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = episodeList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode;
        String message;
        if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          message = getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          message = getString(R.string.audio_shuffle_is_off);
        }
      } else if (id == R.id.indicator_repeat) {
        // The switch starts from the playlist's mode, so taps cycle OFF, ONE_TRACK, ALL_TRACKS.
        Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
   * The item id is the track index and the group id the action; each handled group returns true,
   * and an unknown group or an id of -1 goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int i = item.getItemId();
    if (i != -1) {
      AudioItem audioItem = null;

      int group = item.getGroupId();
      switch (group) {
        case MENU_GROUP_PLAY:
        case MENU_GROUP_STREAM:
          {
            // Play and stream take the same path: playTrack looks up a saved position and starts
            // the service.
            playTrack(i);
            String event = getAnalyticsEventName();
            String screen = getActivityTitleForAnalytics();
            break;
          }

        case MENU_GROUP_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            audioItem = playlist.getItem(i);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              // A fresh request code keeps each auto-play PendingIntent distinct, so a later
              // download does not overwrite an earlier track's intent.
              int requestCode = IdGenerator.nextId();
              PendingIntent pendingIntent =
                  createPlayPendingIntent(this, playlist, i, audioItem.title, requestCode);

              if (null != pendingIntent) {
                // With a bound cache service the download starts directly; otherwise the same
                // request, with AUTOPLAY set, goes to AudioCacheService as a DOWNLOAD intent.
                if (null != cacheService) {
                  cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                  Intent intent =
                      new Intent(
                          "com.callara.AudioCache.action.DOWNLOAD",
                          null,
                          getApplicationContext(),
                          AudioCacheService.class);
                  intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.callara.extra.AUTOPLAY", true);
                  intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                String event = getAnalyticsEventName();
                String screen = getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                    .show();
              }
            }
          }
          break;

        case MENU_GROUP_DOWNLOAD:
          if (playlist != null) {
            audioItem = playlist.getItem(i);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                // A download without auto-play; the unbound fallback sends AUTOPLAY false and no
                // PendingIntent.
                cacheService.download(audioItem.uri, false);
              } else {
                Intent intent =
                    new Intent(
                        "com.callara.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        case MENU_GROUP_CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null) {
            audioItem = playlist.getItem(i);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        case MENU_GROUP_DELETE:
          if (playlist != null) {
            audioItem = playlist.getItem(i);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteDownload(audioItem.uri);
              } else {
                Intent intent =
                    new Intent(
                        "com.callara.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;

        case MENU_GROUP_PAUSE:
          if (audioService != null && playlist != null) {
            // The menu may be stale, so pause acts only when the item is still current in the
            // playlist the service is playing.
            boolean isCurrentItem =
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i);

            if (isCurrentItem) {
              audioService.playerType = 2;
              audioService.setActive(true);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        case MENU_GROUP_STOP:
          if (audioService != null && playlist != null) {
            boolean isCurrentItem =
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
            if (isCurrentItem) {
              audioService.playerType = 2;
              audioService.setActive(true);

              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        case MENU_GROUP_REWIND:
          if (audioService != null && playlist != null) {
            boolean isCurrentItem =
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
            boolean needUpdate = false;
            // The current track is sought to 0 on the player and its cache level reset; another
            // track only gets its cache level reset, and the list is redrawn when anything
            // changed.
            if (isCurrentItem) {
              audioService.playerType = 2;
              audioService.setActive(true);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setLevel(playlist.getUri(i), 0);
              }
              needUpdate = true;
            } else {
              if (cacheService != null) {
                cacheService.setLevel(playlist.getUri(i), 0);
                needUpdate = true;
              }
            }
            if (needUpdate) {
              RecyclerView.Adapter adapter = episodeList.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case MENU_GROUP_RINGTONE:
          {
            // Write-settings access is checked first; the storage write permission is then
            // requested inside handleSaveRequest.
            if (ringtoneMenuEnabled) {
              if (canWriteSettings()) {
                handleSaveRequest(1, i);
              } else {
                requestWriteSettingsPermission(1, i);
              }
            }
            break;
          }

        case MENU_GROUP_NOTIFICATION_SOUND:
          {
            if (notificationMenuEnabled) {
              if (canWriteSettings()) {
                handleSaveRequest(2, i);
              } else {
                requestWriteSettingsPermission(2, i);
              }
            }
            break;
          }

        case MENU_GROUP_ALARM:
          {
            if (alarmMenuEnabled) {
              if (canWriteSettings()) {
                handleSaveRequest(3, i);
              } else {
                requestWriteSettingsPermission(3, i);
              }
            }
            break;
          }

        case MENU_GROUP_SHARE:
          if (shareContextEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(i);
              if (selectedItem != null) {
                String description = buildTrackDescription(selectedItem);

                // Falls back to the app's name in the listening_to text when the description comes
                // out empty.
                if (description.length() == 0) {
                  description = getString(R.string.listening_to, ResourceLookup.getName(this, appStateId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (null != intent) {
              startActivity(intent);
            }
          }
          break;

        // Only the item is stored and the progress dialog shown; onPrepareDialog starts the real
        // fetch.
        case MENU_GROUP_INFO:
          {
            if (playlist != null) {
              audioItem = playlist.getItem(i);
              if (null != audioItem) {
                gettingTrackInfoItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
              }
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
   * Builds the list view, restores dialog and refresh state from a saved bundle, and reads
   * auto-play only on a fresh launch. When PlaylistManager is idle, an expandable playlist is
   * loaded through it and a plain one is built from the resource arrays at once; when the manager
   * is busy, only the refresh flags and spinner are set and the playlist arrives later by
   * broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast_1586779968_f9bd898923_activity_title);

    episodeList = (RecyclerView) findViewById(R.id.recycler);
    episodeList.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    episodeList.setLayoutManager(layoutManager);

    if (appStateId == -1) {
      appStateId = ResourceLookup.getId(this);
    }

    boolean waitingForGettingTrackInfo = false;

    if (savedInstanceState != null) {
      // Restore value of members from saved state
      trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
      // A track-info dialog that was showing counts as waiting too, so the playlist load below is
      // asked for a fresh copy.
      waitingForGettingTrackInfo = trackInfoShowing;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        waitingForGettingTrackInfo = true;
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
        setStatusText(statusText);
      }

      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    // Restricted to fresh launches so a rotation does not start the requested track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    startPlaybackPending = false;

    if (!Podcast_1586779968_f9bd898923_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(
              this,
              R.array.Podcast_1586779968_f9bd898923_track_types,
              R.array.Podcast_1586779968_f9bd898923_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;

        // If track info is being shown while this is called, then ignore cache.
        boolean showingTrackInfo = trackInfoShowing || waitingForGettingTrackInfo;
        // 86400000 ms is 24 hours, the age accepted for a stored playlist in normal starts.
        long maxAgeMilliseconds = showingTrackInfo ? 0L : 86400000L;
        loadPlaylist(maxAgeMilliseconds);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1586779968_f9bd898923/podcast_playlist_15";
        builder =
            builder.addTracks(
                this,
                R.array.Podcast_1586779968_f9bd898923_track_files,
                R.array.Podcast_1586779968_f9bd898923_track_titles,
                R.array.Podcast_1586779968_f9bd898923_track_descriptions,
                R.array.Podcast_1586779968_f9bd898923_track_types);

        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast_1586779968_f9bd898923_Episode";

        playlist = builder.build();
        // The built playlist is ready now, so the adapter is created here instead of after a
        // manager broadcast.
        setupAdapter();
      }
    } else {
      // After a restart the saved bundle already restored these flags; only a fresh start
      // recomputes them.
      if (savedInstanceState == null) {
        refreshNeeded =
            Playlist.isExpandable(
                this,
                R.array.Podcast_1586779968_f9bd898923_track_types,
                R.array.Podcast_1586779968_f9bd898923_track_files);

        playlistExpandable = refreshNeeded;
      }

      if (Podcast_1586779968_f9bd898923_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Handle volume using the standard media volume (and not the "ringer volume").
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
  }

  /**
   * Each dialog is created once per id and reused until removeDialog. The track-info dialog keeps
   * its view in trackInfoView for onPrepareDialog, and its OK and cancel paths clear
   * trackInfoShowing so a rotation does not reopen it; cancelling the progress dialog cancels the
   * running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO:
        {
          trackInfoView =
              LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

          dialog =
              new AlertDialog.Builder(this)
                  .setView(trackInfoView)
                  .setPositiveButton(
                      android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          trackInfoShowing = false;
                        }
                      })
                  .setOnCancelListener(
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          trackInfoShowing = false;
                        }
                      })
                  .create();
          break;
        }

      case DIALOG_GETTING_TRACK_INFO:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(
              new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    gettingTrackInfoItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                }
              });
          dialog = progressDialog;
          break;
        }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Keeps or removes the share and refresh items by their flags, and replays a spinner request
   * that arrived before the menu existed; the superclass call adds its own entries and supplies
   * the return value.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareOptionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (null != item) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (null != item) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshSpinning) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean adsReady = super.onCreateOptionsMenu(inflater, menu, true);

    return adsReady;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running metadata fetch and drops the service reference so callbacks arriving after
   * destruction find nothing to act on.
   */
  @Override
  public void onDestroy() {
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
    boolean result = true;
    int id = item.getItemId();

    // Opens the episode screen for the current track only when this playlist is the one the
    // service holds and has a current index; otherwise it toasts that there is no current track.
    if (id == R.id.goto_current_track) {
      boolean started = false;
      if (null != playlist && audioService != null) {
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        int current = playlist.getCurrentIndex();
        if (isCurrent && current != -1) {
          Intent intent = new Intent(this, Podcast_1586779968_f9bd898923_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", current);
          Podcast_1586779968_f9bd898923_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
          started = true;
        }
      }
      if (!started) {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.preferences) {
      Intent i = new Intent(this, PodcastPreferences.class);
      startActivity(i);
    } else if (id == R.id.refresh) {
      // The scroll position is saved first so setupAdapter can restore it once the expanded
      // playlist arrives.
      saveListState();
      expandPlaylist();
      String event = getAnalyticsEventName();
      String screen = getActivityTitleForAnalytics();
    } else if (id == R.id.repeat_mode_all) {
      // Without a playlist the item is reported unhandled and passed to the superclass.
      if (null != playlist) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        result = false;
      }
    } else if (id == R.id.repeat_mode_off) {
      if (null != playlist) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        result = false;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (null != playlist) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        result = false;
      }
    } else if (id == R.id.share) {
      String mediaTitle = "";

      // Prefers the service's now-playing text, skipping the "no track" placeholder, plus the
      // current item's URI; without an active track it describes the playlist's current item, and
      // falls back to the app's name.
      if (null != audioService && audioService.hasActiveTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null
            && title.length() > 0
            && !title.equals(getString(R.string.no_track))) {
          mediaTitle = getString(R.string.listening_to, title);
        }

        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null) {
          if (mediaTitle.length() > 0) {
            mediaTitle += " ";
          }
          mediaTitle += currentItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        mediaTitle = buildTrackDescription(playlist.getCurrentItem());
      }

      if (mediaTitle.length() == 0) {
        mediaTitle = getString(R.string.listening_to, ResourceLookup.getName(this, appStateId));
      }

      Intent i = new Intent(Intent.ACTION_SEND);
      i.setType("text/plain");
      i.putExtra(Intent.EXTRA_TEXT, mediaTitle);
      startActivity(i);
    } else if (id == R.id.shuffle_mode_off) {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      result = false;
    } else if (id == R.id.shuffle_mode_on) {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      result = false;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else {
      result = false;
    }

    // Any item not handled above goes to the superclass.
    return result ? true : super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // The list position is saved on every pause so a new instance scrolls back to the same row.
    saveListState();

    retainingInstance = false;
  }

  /**
   * Runs before each showing of a managed dialog. For track info, every section (heading, divider
   * line and text) is shown with its value or hidden as a group when the value is empty; for the
   * progress dialog, the metadata fetch begins here.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        {
          if (trackInfoShowing && trackInfoView != null) {
            TextView titleTextView =
                (TextView) trackInfoView.findViewById(R.id.title_text);
            if (null != titleTextView) {
              // A missing or empty title shows the track_has_no_title text instead of a blank
              // line.
              titleTextView.setText(
                  (trackInfoTitle != null && trackInfoTitle.length() > 0)
                      ? trackInfoTitle
                      : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
              if (null != heading) {
                heading.setVisibility(View.GONE);
              }
              if (null != line) {
                line.setVisibility(View.GONE);
              }
              if (null != artistView) {
                artistView.setVisibility(View.GONE);
              }
            } else {
              if (null != heading) {
                heading.setVisibility(View.VISIBLE);
              }
              if (null != line) {
                line.setVisibility(View.VISIBLE);
              }
              if (null != artistView) {
                artistView.setText(trackInfoArtist);
                artistView.setVisibility(View.VISIBLE);
              }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);

            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
              if (null != heading) {
                heading.setVisibility(View.GONE);
              }
              if (null != line) {
                line.setVisibility(View.GONE);
              }
              if (null != albumView) {
                albumView.setVisibility(View.GONE);
              }
            } else {
              if (null != heading) {
                heading.setVisibility(View.VISIBLE);
              }
              if (null != line) {
                line.setVisibility(View.VISIBLE);
              }
              if (null != albumView) {
                albumView.setText(trackInfoAlbum);
                albumView.setVisibility(View.VISIBLE);
              }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);

            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
              if (null != heading) {
                heading.setVisibility(View.GONE);
              }
              if (null != line) {
                line.setVisibility(View.GONE);
              }
              if (null != yearView) {
                yearView.setVisibility(View.GONE);
              }
            } else {
              if (null != heading) {
                heading.setVisibility(View.VISIBLE);
              }
              if (null != line) {
                line.setVisibility(View.VISIBLE);
              }
              if (null != yearView) {
                yearView.setText(trackInfoYear);
                yearView.setVisibility(View.VISIBLE);
              }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);

            TextView shoutcastView =
                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
              if (null != heading) {
                heading.setVisibility(View.GONE);
              }
              if (null != line) {
                line.setVisibility(View.GONE);
              }
              if (null != shoutcastView) {
                shoutcastView.setVisibility(View.GONE);
              }
            } else {
              if (null != heading) {
                heading.setVisibility(View.VISIBLE);
              }
              if (null != line) {
                line.setVisibility(View.VISIBLE);
              }
              if (null != shoutcastView) {
                shoutcastView.setText(trackInfoShoutcast);
                shoutcastView.setVisibility(View.VISIBLE);
              }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);

            TextView descriptionView =
                (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
              if (null != heading) {
                heading.setVisibility(View.GONE);
              }
              if (null != line) {
                line.setVisibility(View.GONE);
              }
              if (null != descriptionView) {
                descriptionView.setVisibility(View.GONE);
              }
            } else {
              if (null != heading) {
                heading.setVisibility(View.VISIBLE);
              }
              if (null != line) {
                line.setVisibility(View.VISIBLE);
              }
              if (null != descriptionView) {
                descriptionView.setText(trackInfoDescription);
                descriptionView.setVisibility(View.VISIBLE);

                final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                  // Scrolling is posted so it runs after the dialog lays out; before layout the
                  // scroll view has no content height to scroll into.
                  scrollView.post(
                      new Runnable() {
                        @Override
                        public void run() {
                          scrollView.scrollTo(0, trackInfoScrollY);
                        }
                      });
                }
              }
            }
          }
          break;
        }

      // A live stream gets its status from a Downloader unless its last fetch came back empty; any
      // other track reads tags through AssetInfoTask for bundled assets or StreamInfoTask for
      // other URIs. Each task is kept in trackInfoTask so it can be cancelled.
      case DIALOG_GETTING_TRACK_INFO:
        {
          final AudioItem trackItem = gettingTrackInfoItem;
          if (trackItem != null) {
            if (trackItem.type.isLiveStream()) {
              if (isNewHtml(trackItem.uri)) {
                gettingTrackInfoItem = trackItem;
                Downloader.DownloadListener callback =
                    new Downloader.DownloadListener() {
                      @Override
                      public void onStreamInfo(StreamInfo streamInfo) {
                        // An empty result is remembered by URI, so isNewHtml skips this stream on
                        // the next request and the dialog shows without status lines.
                        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                          // Remember the stream so its status page is not fetched again.
                          lastBadHtml = trackItem.uri;
                        }
                        showTrackInfo(trackItem, streamInfo);
                      }

                      @Override
                      public void onError(String url, int errorCode) {
                      }
                    };

                Downloader downloader =
                    new Downloader(callback);
                trackInfoTask = downloader;
                downloader.execute(new String[] {trackItem.uri});
              } else {
                showTrackInfo(trackItem, StreamInfo.empty());
              }
            } else {
              gettingTrackInfoItem = trackItem;
              TrackInfoListener callback =
                  new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                      // A null result leaves every field null, so the item's own title is used and
                      // the artist, album and year rows are hidden.
                      String title = (info != null) ? info.title : null;
                      String artist = (info != null) ? info.artist : null;
                      String album = (info != null) ? info.album : null;
                      String year = (info != null) ? info.year : null;
                      trackInfoTask = null;
                      gettingTrackInfoItem = null;
                      removeDialog(DIALOG_GETTING_TRACK_INFO);

                      trackInfoTitle =
                          (title != null && title.length() > 0) ? title : trackItem.title;
                      trackInfoArtist = artist;
                      trackInfoAlbum = album;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = trackItem.description;
                      trackInfoScrollY = 0;

                      trackInfoShowing = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  };

              if (trackItem.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                trackInfoTask = assetTask;
                try {
                  String fileName = trackItem.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // Assets live under the playlist folder when one is set: folder "audio" and URI
                  // "ep1.mp3" give "audio/ep1.mp3".
                  String path =
                      (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                } catch (IOException e) {
                  e.printStackTrace();
                  trackInfoTask = null;
                  gettingTrackInfoItem = null;
                  if (uiHandler != null) {
                    uiHandler.post(
                        new Runnable() {
                          @Override
                          public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(
                                    Podcast_1586779968_f9bd898923.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG)
                                .show();
                          }
                        });
                  }
                }
              } else {
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(new String[] {trackItem.uri});
              }
            }
          } else {
            // With no item to look up, the progress dialog is removed and an error toast shown.
            if (uiHandler != null) {
              uiHandler.post(
                  new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(Podcast_1586779968_f9bd898923.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                          .show();
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                  });
            }
          }

          break;
        }
      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // "Go to current track" is visible only when the service plays this playlist and it has a
    // current index.
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean gotoCurrentTrackEnabled = false;
      if (playlist != null && audioService != null) {
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        int position = playlist.getCurrentIndex();
        gotoCurrentTrackEnabled = isCurrent && (position != -1);
      }
      item.setVisible(gotoCurrentTrackEnabled);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 come from handleSaveRequest; a grant carries out the pending save with the stored
   * track index. Other codes go to the superclass, and the pending request is cleared in every
   * case.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return, the saved playlist status picks the refresh: EXPANDED re-expands from the
    // sources, SAVED reloads the stored copy if it is under 24 hours old.
    if (playlistExpandable) {
      AdLoader.reset();

      PlaylistStatus playlistStatus = Podcast_1586779968_f9bd898923_PlaylistManager.loadStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the views.
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set while a configuration change keeps the instance alive, and cleared in onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back. The description scroll offset is taken from the live
   * view, and only while the track-info dialog shows, since otherwise no scroll position needs
   * keeping.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (gettingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    if (trackInfoShowing && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (null != scrollView) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service and starts and binds the cache service unless already bound or
   * binding; a started cache service keeps running after unbind. If the cache service is still
   * bound, only its files are re-selected. Each receiver is registered once with the local
   * broadcast manager, and a null field means not registered.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;
      Intent intent =
          new Intent("com.callara.audio.action.START", null, this, AudioService.class);
      // The service is bound with player type 2, matching the type that every play request from
      // this screen uses.
      intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheServiceBinding) {
      cacheServiceBinding = true;
      Intent intent =
          new Intent(
              "com.callara.AudioCache.action.START",
              null,
              getApplicationContext(),
              AudioCacheService.class);

      startService(intent);
      bindService(
          intent,
          cacheServiceConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && cacheService != null) {
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preloadFile(CACHE_FILENAME);
    }

    if (cacheServiceReceiver == null) {
      IntentFilter cacheServiceFilter =
          new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
      cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
      cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
      cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
      cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
      cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
      cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (cacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter =
          new IntentFilter("com.callara.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.callara.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter =
          new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.callara.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter =
          new IntentFilter(
              "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction(
          "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction(
          "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction(
          "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction(
          "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
      }
    }
  }

  /**
   * Saves the playlist if it is expandable and the manager is not already saving or expanding,
   * cancels the reconcile, then unbinds the audio service. The adapter drops its cache reference,
   * and the cache is saved while the service is still reachable, before it is unbound and nulled.
   * The receivers are unregistered and their fields nulled so onStart registers them again.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Podcast_1586779968_f9bd898923_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheLoadTask != null) {
      cacheLoadTask.cancel(true);
      cacheLoadTask = null;
    }

    if (audioServiceBound) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }

    {
      PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
      if (adapter != null) {
        adapter.setCacheService((CacheSnapshot) null);
      }
    }

    AudioCacheService.saveCache(this, cacheService);

    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
      cacheService = null;
    }

    if (cacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheServiceReceiver);

      cacheServiceReceiver = null;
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
    progressBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int mutedColor, int lightMutedColor) {
    // -1 is skipped, so a failed colour extraction keeps the previous toolbar colour.
    if (mutedColor != -1) {
      toolbarColor = mutedColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles PlaylistManager's answers. LOADED and EXPANDED both take the manager's current
   * playlist, reset repeat to OFF, give it to the service and rebuild the adapter; LOADED also
   * saves it, and EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an ERROR of
   * ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {

        // Computed before the playlist field is replaced, so it compares the service with the old
        // playlist; a service with no playlist also counts as active.
        boolean currentPlaylistActive =
            audioService != null
                && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

        Playlist newPlaylist = Podcast_1586779968_f9bd898923_PlaylistManager.getCurrentPlaylist();
        if (null != newPlaylist) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Adopting first carries the service's current track into the new playlist before the
          // adapter reads it.
          adoptServicePlaylist(playlist);

          setupAdapter();

          savePlaylist();

          // Handing over again ensures a service that was playing the old instance continues with
          // the new one.
          if (currentPlaylistActive) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {

        boolean wasPlaying =
            audioService != null
                && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

        Playlist newPlaylist = Podcast_1586779968_f9bd898923_PlaylistManager.getCurrentPlaylist();
        if (null != newPlaylist) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          adoptServicePlaylist(playlist);

          setupAdapter();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        stopRefreshAnimation();
      } else if ("com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusString =
            intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
        if (null != statusString) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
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
   * Reacts to cache service broadcasts: status changes redraw the list, a deleted file in this
   * playlist is announced by toast, a load of either cache file triggers a reconcile and a redraw,
   * and error messages are toasted.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = episodeList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String cacheKey = intent.getStringExtra("com.callara.extra.FROM_URI");
        if (cacheKey != null && cacheKey.length() > 0) {
          if (playlist != null) {
            playlist.indexOfUri(cacheKey);
          }
        }
      } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
        String cacheKey = intent.getStringExtra("com.callara.extra.FROM_URI");
        if (cacheKey != null && cacheKey.length() > 0) {
          if (playlist != null && playlist.indexOfUri(cacheKey) != -1) {
            Toast.makeText(Podcast_1586779968_f9bd898923.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                .show();
          }
        }
      } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.callara.extra.FILENAME");
        if (filename != null) {
          if (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME)) {
            startCacheLoadTask();

            RecyclerView.Adapter adapter = episodeList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
        if (message != null && message.length() > 0) {
          Toast.makeText(Podcast_1586779968_f9bd898923.this, message, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Reacts to player broadcasts only while the service plays this playlist: state changes redraw
   * the list, position changes move the seek bar and time label when a seek bar exists, and errors
   * become the status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isCurrentPlaylistActive()) {
        return;
      }

      if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.callara.extra.STATE");
        int playerTypeId = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = episodeList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
        if (progressBar != null) {
          int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
          progressBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatTime(position));
        }
      } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.callara.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
        if (message != null) {
          setStatusText(message);
        }
      }
    }
  }

  /**
   * Runs the cache reconcile off the UI thread; the raw AsyncTask carries a Boolean result that
   * onPostExecute reads.
   */
  final class CacheLoadTask extends AsyncTask {
    public CacheLoadTask() {}

    @Override
    protected final void onCancelled() {}

    /**
     * Reconciles the cache service's per-URI state with what is really on disk and, when the audio
     * service is bound, with the player's state. It returns true if any entry changed, so
     * onPostExecute refreshes the list only when needed. playlist, cacheService and audioService
     * are taken once at the start, as the UI thread can replace the playlist while the loop runs
     * and onStop and onDestroy clear the service fields.
     */
    @Override
    protected final Boolean doInBackground(Object[] params) {
      boolean listModified = false;
      Playlist playlist = Podcast_1586779968_f9bd898923.this.playlist;
      AudioCacheService cacheService = Podcast_1586779968_f9bd898923.this.cacheService;
      AudioService audioService = Podcast_1586779968_f9bd898923.this.audioService;

      if (playlist != null && cacheService != null) {
        // Downloaded files only count while external storage is readable.
        boolean fileAccess = StorageUtils.isExternalStorageAvailable();
        // Whether new downloads are allowed, which decides if queued entries are resumed below.
        boolean writable = StorageUtils.isDownloadAllowed();

        if (audioService != null) {
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

          AudioItem currentItem;
          if (isCurrentPlaylist) {
            currentItem = audioService.getCurrentItem();
          } else {
            // For another playlist the empty item stands in, and isCurrentItem is only acted on
            // together with isCurrentPlaylist.
            currentItem = AudioItem.empty();
          }

          int count = playlist.size();

          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);

              if (cacheService.containsEntry(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);

                // An entry marked downloaded whose file is gone, or whose storage is unreadable,
                // loses the flag.
                if (cacheItem.downloaded) {
                  boolean localFileExists = fileAccess && isFilePresent(cacheService, cacheItem.fileName);

                  if (!localFileExists) {
                    cacheService.setFlag(uri, false);
                    listModified = true;
                  }
                } else {
                  CacheItem.CacheState state = cacheItem.state;
                  // A DOWNLOADED state without the flag is settled by the disk: the flag is set if
                  // the file exists, otherwise the state drops to NONE; both count as a change.
                  if (state == CacheItem.CacheState.DOWNLOADED) {
                    boolean localFileExists = fileAccess && isFilePresent(cacheService, cacheItem.fileName);

                    if (localFileExists) {
                      cacheService.setFlag(uri, true);
                    } else {
                      cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    }

                    listModified = true;
                  }
                }

                CacheItem.CacheState listOrAudioState = cacheItem.state;

                // A queued remote, non-live item is requeued so an interrupted download resumes.
                if (writable && listOrAudioState == CacheItem.CacheState.QUEUED) {
                  // Restore state to resume downloading.
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    cacheService.download(item.uri, false);
                  }
                } else if ((listOrAudioState == CacheItem.CacheState.PLAYING
                        || listOrAudioState == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentItem)) {
                  cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                  listModified = true;
                }
              }

              // Keep the current item's cache state in sync with the player.
              if (isCurrentPlaylist && isCurrentItem) {
                CacheItem.CacheState audioServiceState;

                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioServiceState = CacheItem.CacheState.STREAMING;
                  } else {
                    audioServiceState = CacheItem.CacheState.PLAYING;
                  }
                } else if (audioService.isPaused()) {
                  audioServiceState = CacheItem.CacheState.PAUSED;
                } else {
                  // A stopped player leaves the current item's cache entry as it is.
                  continue;
                }

                cacheService.setStatus(uri, audioServiceState);

                listModified = true;
              }
            }
          }
        } else {
          // Without the player only the downloaded flag and the file on disk are reconciled; the
          // continue statements skip entries that already agree, so listModified reports real
          // changes only.
          int count = playlist.size();

          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;

              if (cacheService.containsEntry(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);

                if (cacheItem.downloaded) {
                  boolean localFileExists = fileAccess && isFilePresent(cacheService, cacheItem.fileName);
                  if (localFileExists) {
                    continue;
                  } else {
                    cacheService.setFlag(uri, false);
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean localFileExists = fileAccess && isFilePresent(cacheService, cacheItem.fileName);
                    if (localFileExists) {
                      cacheService.setFlag(uri, true);
                    } else {
                      cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    }
                  } else {
                    continue;
                  }
                }

                listModified = true;
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = cacheService;
      }

      return Boolean.valueOf(listModified);
    }

    /**
     * The list is redrawn only when the task finished uncancelled and changed at least one entry.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean resultBool = (Boolean) result;
      if (!isCancelled() && resultBool.booleanValue() && episodeList != null) {
        RecyclerView.Adapter adapter = episodeList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
