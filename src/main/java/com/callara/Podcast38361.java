/*
 * Runs a podcast episode list screen that ties together three services: AudioService for playback,
 * AudioCacheService for downloads and saved positions, and Podcast38361_PlaylistManager for
 * loading, expanding and saving the playlist file. onCreate either builds the playlist straight
 * from resource arrays or asks the manager to load it, and the result comes back through a local
 * broadcast. onStart binds both services and registers four local receivers, and onStop saves,
 * unbinds and unregisters them in reverse. Playlists are handed between this activity, the manager
 * and the episode screen through the manager's static shared playlist. Context menu group ids
 * chosen in populateContextMenu are mapped to actions in onContextItemSelected, and a two-dialog
 * flow (progress, then info) shows a track's details.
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
import java.util.Date;

import com.callara.AudioService.PlaybackState;

public class Podcast38361 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static flag read only by populateContextMenu: the "download and play" and "download" entries
     * are offered only while it is true.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * Shared helper consulted by isParentReachable with the "material" key to decide whether the
     * parent screen can be navigated to.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not yet looked up; onCreate replaces it with ResourceLookup.getId(this) once, and
     * the share fallback text passes it to ResourceLookup.getName.
     */
    int defaultColor = -1;
    /**
     * Ringtone request held across permission dialogs: the group (1 ringtone, 2 notification, 3
     * alarm) and the playlist index of the item; -1 in either means nothing is pending, and the
     * group doubles as the permission request code.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;
    /**
     * Overwritten in onStart with the preference-chosen play mode; the service intents built below
     * carry their own player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int pendingSeekPosition = -536870913;
    private int pendingSeekTarget = -536870913;

    /**
     * "Bound" is set only when the connection callback arrives, so it lags behind the bind call.
     */
    private boolean playerBound = false, cacheBound;
    /**
     * Set as soon as bindService is called, so onStart does not issue a second bind while the
     * first connection is still pending; onStop clears both flags after unbinding.
     */
    private boolean playerBindRequested = false, cacheBindRequested;
    /**
     * Gate the ringtone, notification and alarm context actions (groups 1 to 3) in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false, canSetNotification = false, canSetAlarm = false;
    /**
     * shareEnabled adds the per-item share entry (group 4) and allows it to run; shareInMenu
     * decides whether the toolbar share item is pinned or removed.
     */
    private boolean shareEnabled = true, shareInMenu = true;
    /**
     * Flipped on each blinker tick; starts false, so the first tick hides the time text and the
     * second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the UI thread, so runnables posted to it run there;
     * background track-info callbacks use it to reach the dialogs.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Latest cache reconciliation task, kept so onStop can cancel it.
     */
    private RefreshCacheTask cacheTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot contentSource;

    /**
     * Each receiver below is registered in onStart only while its field is null and is
     * unregistered and nulled in onStop, so each is registered once per started period.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private SeekBar seekBar;
    private TextView timeView;

    /**
     * Looked up lazily by setStatusText and reset to null by playTrack and onStop so the next call
     * looks it up again from the current layout.
     */
    private TextView trackTitleView;
    private String statusText;
    private int toolbarColor;

    /**
     * View inflated for the track info dialog; infoScrollY is the description scroll offset,
     * captured in onSaveInstanceState and reapplied when the dialog is prepared.
     */
    private View infoView;
    int infoScrollY;

    /**
     * True while the track info dialog (id 2) is meant to be visible; the dialog's OK button and
     * cancel both clear it, and it is restored from saved state.
     */
    boolean showingTrackInfo;

    /**
     * Text shown by the track info dialog; filled by fillTrackInfo or the tag callback and kept in
     * saved state so a recreated dialog shows the same values.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose details are being fetched for the progress dialog (id 3); parceled into saved
     * state so the fetch is started again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running background fetch (stream info, asset tags or stream tags); cancelled when the
     * progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream URI whose info came back null or empty; isNewHtml compares against it so
     * that URI is not fetched again, and it survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the manager service (load, expand, save) rather than
     * being built directly from resource arrays; restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; consumed once by the
     * service connection or updateAdapter, which reset it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Request to start at track 0; onCreate sets it false, and both auto-play sites clear it once
     * they act.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The list's playlist. It is replaced by the service's own instance when the service already
     * holds the same playlist, and by the manager's shared playlist when a load or expand
     * broadcast arrives.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, non-null only when the menu was created with needRefresh set; its
     * action view serves as the refresh spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it; kept in saved state.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action belongs in the menu; set for expandable playlists and kept in
     * saved state.
     */
    private boolean needRefresh;

    /**
     * Toggles the time text between visible and invisible on each tick; does nothing until the
     * time view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, moves the seek bar and time text, and reposts itself every 1000
     * ms while the service reports playing, so the updates stop on their own once playback stops
     * or pauses. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(timeText(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast38361.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps the play intent as a service PendingIntent under the caller's request code; with flags
     * 0 an existing PendingIntent with the same code and equal intent is reused, which is why the
     * caller in this file passes a fresh IdGenerator id.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String altTitle, int code) {
        return PendingIntent.getService(context, code, buildPlayIntent(context, playlist, trackIndex, altTitle), 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when present, the manager's action prefix and an optional title. It also nests a
     * PendingIntent that starts a load of "Podcast38361_playlist.json" through the playlist
     * manager, under its own fresh request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String altTitle) {
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

        // Without a playlist the intent goes out with no playlist id extra.
        if (playlist != null)
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38361_PlaylistManager.getActionPrefix());

        if (altTitle != null && !altTitle.isEmpty())
            intent.putExtra("com.callara.extra.TITLE", altTitle);

        // The nested load intent uses IdGenerator.nextId() as its request code so it does not
        // match a PendingIntent created for an earlier play request.
        Intent loadIntent = Podcast38361_PlaylistManager.createLoadIntent(context, "Podcast38361_playlist.json");
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Builds share text as "title (artist, album, date) uri", skipping missing parts and the
     * parentheses when none exist, then wraps it in the listening_to string. Example: title "Ep
     * 1", artist "Ann", album "Live", no date gives "Ep 1 (Ann, Live) <uri>". With no title only
     * the uri is used; with a null item the wrapped text is empty.
     */
    private String describeItem(AudioItem item) {
        String desc = "";

        if (item != null) {
            String text = item.title;

            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String releaseDate = item.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (releaseDate != null && releaseDate.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum)
                            text += ", " + album;

                        if (hasYear) {
                            // The release date string is parsed and shown as an abbreviated date
                            // in the device's locale format.
                            Date date = DateParser.parse(releaseDate);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            Date date = DateParser.parse(releaseDate);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(releaseDate);
                        text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    text += ")";
                }

                if (text.length() > 0)
                    text += " ";

                text += item.uri;
                desc = text;
            } else {
                // Untitled item: the description falls back to the bare uri, and stays empty when
                // that is missing too.
                text = item.uri;

                if (text != null && text.length() > 0)
                    desc = item.uri;
            }
        }

        // The description is passed as the format argument of the listening_to resource.
        return getString(R.string.listening_to, desc);
    }

    /**
     * Records the pending request, then makes sure external storage can be written before setting
     * the sound. Without the permission it either explains first (when the system says a rationale
     * should be shown) or requests directly; the answer comes back in onRequestPermissionsResult
     * under the group as request code. With the permission it sets the sound at once and clears
     * the pending request.
     */
    private void setRingtoneWithPermission(int group, int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingGroup is the request code, so onRequestPermissionsResult
                                // can map 1, 2 or 3 back to the sound type.
                                ActivityCompat.requestPermissions(Podcast38361.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                                break;

                            // Cancel button (the same listener serves both buttons) drops the
                            // pending request.
                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                // Back press or touch outside the dialog also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
        } else {
            // Group to type mapping used across the file: 1 ringtone, 2 notification, 3 alarm; any
            // other group sets nothing.
            switch (group) {
                case 1:
                    setAsRingtoneType(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneType(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneType(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the allowed age in
     * milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that
     * report the outcome.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.callara.Podcast38361.PlaylistManager.action.LOAD", null, this, Podcast38361_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38361_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a stream-info fetch: clears the task and pending item, then on the main thread
     * removes the progress dialog, fills the fields, resets the scroll offset and shows the info
     * dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        // Posting moves the dialog work to the UI thread, since this method is called from fetch
        // callbacks as well as from the UI.
        if (mainHandler != null) {
            Runnable showTrackInfoCallback = new Runnable() {
                @Override
                public void run() {
                    Podcast38361.this.removeDialog(3);
                    fillTrackInfo(item, streamInfo);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast38361.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            };

            mainHandler.post(showTrackInfoCallback);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its enum name under
     * "REPEAT_MODE" in the "com.callara.SoundBoardActivity" preferences, and shows the optional
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode m, String s) {
        if (audioService != null)
            audioService.setRepeatMode(m);

        if (playlist != null)
            playlist.repeatMode = m;

        // commit() writes synchronously before returning.
        SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", m.name());
                editor.commit();
            }
        }

        if (s != null && s.length() > 0) {
            // One Toast is created once and reused, so repeated taps replace the text of the same
            // toast.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields for a live stream. With real stream info, the title gets the current
     * song after a blank line and the status block lists online state, listeners, peak, maximum
     * and bitrate, one per line. Artist, album and year are cleared because a stream supplies
     * none.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // StreamInfo.empty() is compared by identity, so it is treated as the shared empty marker.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            // Platform line separator, so the blank line in the title is two separators.
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = (streamInfo.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            // A status of 0 reads as offline; any other value reads as online.
            trackShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
            trackShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator;
            trackShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator;
            trackShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator;
            trackShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Shows a confirm dialog where OK and Cancel share one listener, which tells them apart by the
     * button id; the cancel listener covers dismissal by back press or touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True only when a cache service exists, the name is non-empty and the cache service's path
     * for it exists on disk.
     */
    private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the URI is set and differs from the last URI whose stream info failed, meaning a
     * fetch is worth trying.
     */
    private boolean isNewHtml(String html) { return (html != null && !html.equals(lastBadHtml)); }

    private static String timeText(int position) { return TimeFormatter.formatTime(position); }

    /**
     * Used when the app may not change system settings: records the request and offers to open the
     * system write-settings screen. The result arrives in onActivityResult under request code 50,
     * which resumes through setRingtoneWithPermission.
     */
    private void requestWriteSettingsAndSet(int group, int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings screen for this package's entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callara"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    // Hands the new playlist to the service, keeping the service's current track when it plays the same playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // When the service's playlist is the activity's current object there is nothing to
                // reconcile; otherwise the service must be on the same playlist id for its
                // position to carry over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int playlistIndex = servicePlaylist.getCurrentIndex();

                    // The service's stored index is trusted only when the item there is the one it
                    // is playing. Otherwise the playing item is looked up in the new playlist by
                    // identity, then by uri; for example, if it moved from index 3 to 5 after a
                    // refresh, 5 is found.
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = audioService.getCurrentItem();

                        if (serviceCurrent != null) {
                            playlistIndex = newPlaylist.indexOf(serviceCurrent);

                            if (playlistIndex == -1)
                                playlistIndex = newPlaylist.indexOfUri(serviceCurrent.uri);
                        } else
                            playlistIndex = -1;
                    }

                    // An index of -1 or past the end leaves the new playlist's own current index
                    // alone.
                    if (newPlaylist.isValidIndex(playlistIndex))
                        newPlaylist.setCurrentIndex(playlistIndex);
                }

                // The new playlist takes over the service's playback state so the list shows the
                // same playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for saved state and shows it in the track title view, looked up lazily.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a track through the service: marks the index current, hands the playlist over, and
     * sends PLAY with the index and, when the cache remembers one, a resume position. Nothing is
     * sent until the service is connected or when the adapter has no item at that index.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // The item is taken from the adapter, so the index must be a list position as shown.
        if (adapter != null)
            item = adapter.getItem(index);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.callara.extra.TRACK_INDEX", index);

                // A stored position of 0 or more becomes SEEK_TO so playback resumes where it
                // stopped; negative means none is stored.
                if (cacheService != null) {
                    int seekTo = cacheService.getPosition(item.uri);

                    if (seekTo >= 0)
                        intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                }

                startService(intent);

                // Forces setStatusText to look the view up again after playback starts.
                trackTitleView = null;

                // Binding with the same intent covers the case where the connection was dropped;
                // the bind-requested flag stops onStart from binding a second time.
                if (!playerBound) {
                    playerBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Sets an episode as ringtone, notification or alarm sound by handing it to SetRingtoneService
     * with its folder and type. It stops with a toast when external storage is not mounted, no
     * playlist is loaded, the index is invalid, the item is a live stream, or a ringtone is
     * requested on a device without telephony.
     */
    private void setAsRingtoneType(int itemId, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemId))
                    item = playlist.getItem(itemId);

                if (item != null) {
                    // A live stream has no fixed file to set as a sound, so it is refused.
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts above.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Any type other than the three handled ones is a caller error; the callers here
                // pass only those three.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return name;
    }

    /**
     * Yields "podcast_event".
     */
    private static String eventName() { return "Podcast".toLowerCase() + "_event"; }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A template playlist with
     * the fixed id, manual source, play order and repeat off is published as the shared playlist
     * first, and the manager is told to save after expanding. PLAYLIST_EXPANDED or an ERROR status
     * ends the spinner shown here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.callara.Podcast38361.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38361_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38361/podcast_playlist_56";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38361_Episode";
        Playlist intitialPlaylist = builder.build();

        // Published before the EXPAND intent is sent, so the manager finds the template when it
        // handles the request.
        Podcast38361_PlaylistManager.setSharedPlaylist(intitialPlaylist);

        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38361_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38361_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38361_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38361_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38361_playlist.json");
        // The expanded result is written back to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and otherwise swapping in
     * the new playlist and cache service. It then restores the scroll position and performs a
     * pending auto-play once both playlist and service exist.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        // The adapter receives this activity three times, as context and as its click and context
        // menu listeners.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast38361);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (cacheService != null)
                    adapter.setCacheService(cacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An explicit index from the launch intent wins over the start-at-zero request, and is
            // consumed even if nothing is played.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play never interrupts current playback of this playlist: it starts only
                // when the service is stopped or paused on a different playlist. Example:
                // AutoPlayTrack=2 with the service stopped plays track 2 and resets the index to
                // -1.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayIndex);

                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            } else
                return;

            // Reached only after one of the two auto-play branches ran; with neither pending the
            // method returned above.
            autoPlayPending = false;
        }
    }

    /**
     * Play order given to every playlist this activity builds or loads; it returns
     * Playlist.ShuffleMode.SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlayOrder() {
        Playlist.ShuffleMode s = Playlist.ShuffleMode.SEQUENTIAL;

        if (s == null) {
            if (playlist != null)
                s = playlist.shuffleMode;
            else if (audioService != null)
                s = audioService.getShuffleMode();
            else
                s = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return s;
    }

    /**
     * Scrolls to the row saved by savePlaylistState in this activity's own preferences, defaulting
     * to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * Saves the first fully visible row, the playback state name and the current track to this
     * activity's preferences; called from onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // No fully visible row (for example an empty list) is stored as 0.
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 changing system sounds needs the user's write-settings grant; earlier versions
     * need no grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Starts a new reconciliation of cache state; the field keeps the newest task for onStop.
     */
    private void startCacheRefresh() {
        cacheTask = new RefreshCacheTask();
        if (cacheTask != null) cacheTask.execute();
    }

    /**
     * Treats the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
     * manager counts as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // PHONE_TYPE_NONE marks devices without a voice radio, for which setting a ringtone is
        // refused.
        if (tm != null)
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a spinner; before the menu exists, the request is kept in
     * progressPending and applied in onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else
            progressPending = true;
    }

    /**
     * Collapses the spinner if present and drops any waiting request, so a later menu creation
     * will not show it.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressPending = false;
    }

    /**
     * Publishes the current playlist as the shared one and asks the manager to save it to the JSON
     * file; the order matters because the manager reads the shared playlist.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.callara.Podcast38361.PlaylistManager.action.SAVE", null, this, Podcast38361_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38361_playlist.json");
        Podcast38361_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Playback service connection. On connect it reconciles playlists: if the service already
     * holds this playlist with tracks, its instance is adopted so the list shows live state; if it
     * holds none or an empty one, this playlist is handed over. A different playlist in the
     * service is left playing. Cache reconciliation and any pending auto-play follow.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            playerBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist counts as no playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object makes later index and state changes by the
                    // service visible to the list without copying.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Runs whether or not the playlists matched, since playback status of rows depends
                // on the service.
                startCacheRefresh();

                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the menu so goto_current_track visibility reflects the newly known service.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) { playerBound = false; }
    };

    /**
     * Cache service connection: on connect it selects the shared cache file, preloads this
     * screen's cache file, gives the service to the adapter and starts a reconciliation; on
     * disconnect it detaches the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // "audio_cache.dat" becomes the current file while "Podcast38361_cache.dat" is
            // preloaded; the LOADED broadcast for either name triggers another reconciliation.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38361_cache.dat");

            // Marks the service active again when it already plays this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCacheService(cacheService);

            startCacheRefresh();
        }

        // The adapter is given null so rows stop consulting a service that is gone.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            contentSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCacheService((CacheSnapshot)null);
        }
    };

    /**
     * Opens the episode screen for the tapped row. The playlist travels as the manager's shared
     * playlist rather than in the intent, and the launch goes through the interstitial ad loader,
     * which receives the launcher to run.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(Podcast38361.this, Podcast38361_Episode.class);
            // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking
            // another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast38361_PlaylistManager.setSharedPlaylist(playlist);
            ActivityLauncher launcher = new ActivityLauncher(Podcast38361.this, intent);
            // The launch may be delayed until the ad loader runs the launcher.
            AdLoader.showInterstitial(this, launcher);
        }
    }

    /**
     * Builds the per-episode context menu. Group ids name the action (4 share, 11 download and
     * play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete)
     * and the item id carries the row, which onContextItemSelected reads back. Without a cache
     * service only share is offered.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Remote items not yet downloaded get download and streaming choices; local or
            // downloaded items get plain playback and delete.
            if (cacheService != null) {
                // Example: a remote episode in state STOPPED that is not current gets "download
                // and play", "download", "stream" and, with a saved position above 0, "rewind".
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadOptionsEnabled) {
                        boolean canDownload = false;

                        if (cacheService != null) {
                            CacheItem.CacheState status = cacheService.getStatus(item.uri);
                            // Downloading is offered only when no download is queued, running or
                            // finished and the item is not playing.
                            canDownload = (status != CacheItem.CacheState.QUEUED
                                    && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED
                                    && status != CacheItem.CacheState.PLAYING);
                        }

                        if (canDownload) {
                            // While streaming, only the plain download is offered, not "download
                            // and play".
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    {
                        // Cancel appears only during an active download, not while queued.
                        boolean isDownloading = (cacheService != null
                                && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);

                        if (isDownloading)
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    {
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        boolean canPlay = false;

                        if (cacheService != null) {
                            CacheItem.CacheState status = cacheService.getStatus(item.uri);
                            canPlay = (status != CacheItem.CacheState.STREAMING
                                    && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED
                                    && status != CacheItem.CacheState.PLAYING);
                        }

                        if (canPlay)
                            menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    {
                        // Transport entries apply only to the service's current track of this
                        // playlist; other rows can only be rewound via their saved cache position.
                        boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean thisTrack = isCurrent && playlist.isCurrentIndex(position);

                        if (thisTrack && audioService.isPlaying())
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);

                        // Rewind of the current track is offered only once playback has moved past
                        // 0.
                        if (thisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getCurrentPosition() > 0)
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        } else if (cacheService.getPosition(item.uri) > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local or downloaded items use the playlist's recorded playback state rather
                    // than querying the service.
                    boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean thisTrack = isCurrent && playlist.isCurrentIndex(position);
                    PlaybackState state = playlist.playbackState;

                    // Play is hidden only for the current track while it is in the Playing state.
                    if (!thisTrack || state != PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);

                    if (thisTrack) {
                        if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);

                        if (state != PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if (cacheService.getPosition(item.uri) > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);

                    if (item != null && cacheService.isDownloaded(item.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }

            // Share is offered for every valid row, independent of the cache service.
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38361_activity_title);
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
     * Returning from the write-settings screen (request 50): if the grant now exists and a request
     * is pending, it continues with the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingItemId != -1) {
                    setRingtoneWithPermission(pendingGroup, pendingItemId);
                }
            } else {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands the playlist to the service and starts the current
     * index (0 without a playlist). Previous and next go through the service when it holds this
     * playlist; otherwise they only move this playlist's index and redraw the list. The repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Pause and stop need a connected service; with none, those taps do nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    if (playlist != null)
                        intent.putExtra("com.callara.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    else
                        intent.putExtra("com.callara.extra.TRACK_INDEX", 0);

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
                // When the service holds another playlist, previous only moves the highlighted
                // index here and does not start playback.
                if (isCurrentTrackPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentTrackPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    getString(R.string.audio_shuffle_is_on);
                else
                    getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // With no playlist the mode is read as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs the action chosen in the context menu: the group id selects the action and the item id
     * is the playlist index written by populateContextMenu. Groups it does not handle, and items
     * with id -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // An item id of -1 carries no row, so it is not one of this screen's episode entries.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Group 6 opens track info: the item is remembered and the progress dialog shown, and
        // onPrepareDialog for that dialog starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            case 1:
                // Each sound type first needs the write-settings grant, then storage permission;
                // the second path asks for the grant and resumes in onActivityResult.
                if (canSetRingtone) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, itemId);
                    else
                        requestWriteSettingsAndSet(1, itemId);
                }
                break;

            case 2:
                if (canSetNotification) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, itemId);
                    else
                        requestWriteSettingsAndSet(2, itemId);
                }
                break;

            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, itemId);
                    else
                        requestWriteSettingsAndSet(3, itemId);
                }
                break;

            // Shares the row's description, falling back to the listening_to text built from the
            // default resource when it is empty.
            case 4:
                if (shareEnabled) {
                    Intent linkIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String text = describeItem(audioItem);

                            // Empty only when describeItem produced no text at all.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ResourceLookup.getName(this, defaultColor));

                            linkIntent = new Intent(Intent.ACTION_SEND);
                            linkIntent.setType("text/plain");
                            linkIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (linkIntent != null)
                        startActivity(linkIntent);
                }
                break;

            // Download and play: a PendingIntent that plays this track is handed to the download
            // so playback can start when it finishes. A bound cache service gets a direct call;
            // otherwise a DOWNLOAD intent starts the service with the same request.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from those made
                        // for other tracks.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = buildPendingPlayIntent(this, playlist, itemId, audioItem.title, requestCode);

                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Plain download, through the bound service or a DOWNLOAD intent with AUTOPLAY false;
            // live streams and local items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false);
                        else {
                            Intent cacheIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; without it the choice does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Stream and play share one path; playTrack picks up any saved resume position.
            case 14:
            case 15:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the service's current track of this
            // playlist, so a stale menu cannot pause a different track.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrent && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrent && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Rewind: the current track is sought to 0 and any other row has its saved cache
            // position reset to 0, then the list is redrawn to show the change.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean rewound = false;

                    // The current track is reset in both places, live position and saved level, so
                    // resuming starts from the beginning.
                    if (isCurrent && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setLevel(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setLevel(playlist.getUri(itemId), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete goes through the bound service, or a DELETE intent when it is not bound; the
            // DELETED broadcast then shows a toast.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores track-info and menu state, reads the auto-play request, then
     * obtains the playlist. When the manager is idle, an expandable playlist is loaded from its
     * saved file, otherwise one is built from resource arrays and shown. When the manager is busy,
     * the current operation's broadcast delivers the playlist and only the spinner is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38361_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = ResourceLookup.getId(this);

        // true while the track info dialog is showing or its data is still being fetched
        boolean trackInfoPending;

        // Restores the dialog fields and flags written by onSaveInstanceState; the keys must match
        // those there.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means the fetch was interrupted and will be restarted when
            // dialog 3 is prepared again.
            if (pendingTrackItem != null)
                trackInfoPending = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setStatusText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            trackInfoPending = false;

        // "AutoPlayTrack" is -1 when absent, which means no auto-play.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Skipped while the manager is loading or expanding, because that operation's broadcast
        // will deliver the playlist.
        if (!Podcast38361_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38361_track_types, R.array.Podcast38361_track_files);

            // An expandable playlist is read from the saved file, and the refresh action is shown.
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours; with a track-info dialog showing or pending the allowed
                // age is 0 instead.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // The same id used by refreshPlaylist is used here, so the service sees both kinds
                // of build as the same playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38361/podcast_playlist_56";
                builder = builder.addTracks(this,
                        R.array.Podcast38361_track_files,
                        R.array.Podcast38361_track_titles,
                        R.array.Podcast38361_track_descriptions,
                        R.array.Podcast38361_track_types);

                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = currentPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.callara.Podcast38361_Episode";

                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed now; after recreation the restored
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast38361_track_types, R.array.Podcast38361_track_files);

                needRefresh = playlistExpandable;
            }

            // Restores the spinner when an expand was still running during recreation.
            if (Podcast38361_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
    }

    /**
     * Creates the two track-info dialogs: 2 shows the details in the inflated layout and 3 is an
     * indeterminate progress dialog shown while they are fetched. Contents are filled in
     * onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            // OK and cancel both clear showingTrackInfo so a recreation does not reopen the
            // dialog.
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(infoView)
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

            // Cancelling the progress dialog cancels the fetch and removes the dialog so a new one
            // is built next time.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Removal happens only when a task exists; a dialog cancelled without one is left
                // as created.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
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
     * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
     * when a refresh is possible, applying any spinner request that arrived before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Pinned share items also get the share icon.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // refreshMenuItem is cleared in the other branch so the spinner helpers do nothing once
        // the item is gone.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass overload that also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops service and pending references before the activity goes
     * away.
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
     * Handles the toolbar actions: refresh, share, stop, go to the current episode, preferences
     * and repeat modes. Shuffle items fall through as unhandled, and anything unhandled goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text comes from the service's now-playing text plus the track uri when it has
            // an active track, else from describeItem on this playlist's current item, else from
            // the listening_to fallback.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else {
                    // An index of -1 means no current item, leaving the text empty for the
                    // fallback.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = describeItem(currentItem);
                    }
                }

                // Example: no active track and no current index leaves "" and the fallback
                // sentence is used.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ResourceLookup.getName(this, defaultColor));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // Opens the episode screen only when the service holds this playlist and it has a
            // current index; otherwise a toast says there is none.
            case R.id.goto_current_track:
                boolean canGoToCurrentTrack = true;

                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (playingThisPlaylist && currentTrack != -1) {
                        Intent intent = new Intent(Podcast38361.this, Podcast38361_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast38361_PlaylistManager.setSharedPlaylist(playlist);
                        startActivity(intent);
                    } else
                        canGoToCurrentTrack = false;
                } else
                    canGoToCurrentTrack = false;

                if (!canGoToCurrentTrack)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.preferences:
                Intent intent = new Intent(Podcast38361.this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            // handled stays false, so these items reach the superclass.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                break;

            // Repeat modes chosen from the menu are stored without a toast; with no playlist the
            // item falls through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
        }

        return (handled) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored fields or starts the fetch behind dialog 3. Dialog 2 shows
     * each optional section only when its text is non-empty. Dialog 3 picks a fetcher by item
     * type: stream info for live streams, file tags for assets, and stream tags for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Runs only while the dialog is meant to be shown and its view has been inflated.
            if (showingTrackInfo && infoView != null) {
                TextView textView = null;
                View layout = null;
                View separator = null;

                textView = (TextView)infoView.findViewById(R.id.title_text);

                if (textView != null) {
                    String text = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                layout = infoView.findViewById(R.id.artist_heading);
                separator = infoView.findViewById(R.id.artist_line);
                textView = (TextView)infoView.findViewById(R.id.artist_text);

                // Heading, separator and text of each section are shown or hidden together; GONE
                // removes them from the layout.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) layout.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                layout = infoView.findViewById(R.id.album_heading);
                separator = infoView.findViewById(R.id.album_line);
                textView = (TextView)infoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) layout.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                layout = infoView.findViewById(R.id.year_heading);
                separator = infoView.findViewById(R.id.year_line);
                textView = (TextView)infoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) layout.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                layout = infoView.findViewById(R.id.shoutcast_heading);
                separator = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) layout.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                layout = infoView.findViewById(R.id.description_heading);
                separator = infoView.findViewById(R.id.description_line);
                textView = (TextView)infoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // otherwise the saved offset would be clamped to the old height.
                        final ScrollView sv = (ScrollView)infoView.findViewById(R.id.scrollview);

                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (layout != null) layout.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The item is read once; the listeners below capture this copy because the field is
            // cleared when results arrive.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams use their uri as the stream-info source.
                if (item.type.isLiveStream()) {
                    String html = item.uri;

                    // A URI that failed last time goes straight to the dialog with empty info
                    // instead of fetching again.
                    if (isNewHtml(html)) {
                        pendingTrackItem = item;

                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                // Null or the shared empty info marks this URI as failed, and the
                                // dialog is shown either way.
                                if (streamInfo == null || streamInfo == StreamInfo.empty())
                                    lastBadHtml = item.uri;

                                Podcast38361.this.showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                            }
                        };

                        Downloader task = new Downloader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{html});
                    } else
                        showTrackInfo(item, StreamInfo.empty());
                } else {
                    // Non-stream items read tags from the file; the listener replaces the progress
                    // dialog with the info dialog on the main thread.
                    pendingTrackItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // The file's tags fill artist, album and year; "" when none were read.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast38361.this.removeDialog(3);
                                        trackTitle = item.title;
                                        trackShoutcast = "";
                                        trackArtist = trackInfo != null ? trackInfo.artist : "";
                                        trackAlbum = trackInfo != null ? trackInfo.album : "";
                                        trackYear = trackInfo != null ? trackInfo.year : "";
                                        trackDescription = item.description;
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        Podcast38361.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened from the app's assets, with the playlist folder as a
                    // prefix when set: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String fullUri, fileName = item.uri;
                            String csvPath = playlist != null ? playlist.folder : null;

                            if (csvPath != null && !"".equals(csvPath))
                                fullUri = csvPath + "/" + fileName;
                            else
                                fullUri = fileName;

                            AssetFileDescriptor afd = getAssets().openFd(fullUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (mainHandler != null) {
                                Runnable showTrackInfoCallback = new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast38361.this.removeDialog(3);
                                        Podcast38361.this.showTrackInfo(item, StreamInfo.empty());
                                    }
                                };

                                mainHandler.post(showTrackInfoCallback);
                            }
                        }
                    } else {
                        // Other items are read from their uri in the background.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                // Nothing to fetch (for example after recreation with no pending item): the
                // progress dialog is removed on the next main-thread turn.
                Runnable removeDialogCallback = new Runnable() {
                    @Override
                    public void run() {
                        Podcast38361.this.removeDialog(3);
                    }
                };

                mainHandler.post(removeDialogCallback);
            }
        }
    }

    /**
     * Shows goto_current_track only when the service holds this playlist and there is a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);

        if (gotoCurrentTrack != null) {
            boolean enableGoto = false;

            if (playlist != null && audioService != null) {
                boolean playingEpisode = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                if (playingEpisode && currentTrack != -1)
                    enableGoto = true;
            }

            gotoCurrentTrack.setVisible(enableGoto);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound groups from setRingtoneWithPermission; a grant sets that
     * sound for the pending index. The pending request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, so a denied or unknown request does not linger.
        pendingGroup = -1;
        pendingItemId = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable playlist: ads are reset, and depending on
     * the manager's stored status the playlist is re-expanded (EXPANDED) or reloaded with a
     * one-day age limit (SAVED).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast38361_PlaylistManager.readStatus(Podcast38361.this);

            // Any other status leaves the current playlist as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info state, spinner and refresh flags, and the status text under the keys
     * onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is kept in the field.
        if (showingTrackInfo && infoView != null) {
            View svi = infoView.findViewById(R.id.scrollview);

            if (svi != null) {
                infoScrollY = svi.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service and starts and binds the cache service unless a bind is already
     * done or requested, then registers the four local receivers that feed the list.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Refreshed from preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START action with BIND_AUTO_CREATE creates the playback service if needed; the
        // connection callback completes the setup.
        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent audioIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is also started, so it keeps running after unbinding; BIND_IMPORTANT
        // raises its priority while bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast38361_cache.dat");
            }
        }

        // Cache broadcasts drive row redraws, deletion toasts, reconciliation after loads, and
        // error toasts.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.Podcast38361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast38361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38361.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Saves the playlist file when the manager is idle, cancels reconciliation, unbinds both
     * services, saves the cache, unregisters receivers and clears view references. The adapter
     * drops its cache reference before the cache service is unbound and the field nulled.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, since that operation writes
        // the file.
        if (playlistExpandable) {
            if (!Podcast38361_PlaylistManager.isSavingOrExpanding(this)) {
                Podcast38361.this.savePlaylistFile();
            }
        }

        // Cancelling stops the loop at its next cancellation check, and onPostExecute skips the
        // redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        // Detached before the cache is saved and unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
            adapter.setCacheService((CacheSnapshot)null);

        // Saves cache state through the static helper while the service reference is still set.
        AudioCacheService.saveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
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

        // Views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * -1 means no color was found, so the last toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        if (color != -1)
            toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's result broadcasts; both outcomes are accepted with no
     * further action on this screen.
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

    /**
     * Receives playlist manager results. LOADED and EXPANDED both adopt the shared playlist with
     * repeat off and the current play order, sync it into the service and rebind the list; LOADED
     * also saves it back. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.Podcast38361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service with no playlist counts as matching.
                boolean samePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = currentPlayOrder();
                // The manager hands the loaded playlist over as its static shared playlist, not in
                // the intent.
                Playlist loadedPlaylist = Podcast38361_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    // The loaded playlist is written back to the JSON file at once.
                    savePlaylistFile();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from the resource arrays.
                refreshPlaylist();
            } else if ("com.callara.Podcast38361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same comparison as for LOADED, taken before the field changes.
                boolean samePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = currentPlayOrder();
                Playlist loadedPlaylist = Podcast38361_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();
            } else if ("com.callara.Podcast38361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callara.Podcast38361.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; valueOf throws for names PlaylistStatus does
                // not contain.
                String status = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only an expand error has visible state to undo here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts: status changes redraw the list, a deleted file of this
     * playlist shows a toast, a finished load of either cache file reconciles and redraws, and
     * error messages are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any status change may alter a row's download state, so the whole list is redrawn.
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                    playlist.indexOfUri(fromUri);
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1)
                        Toast.makeText(Podcast38361.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                // Only this screen's two cache files trigger a reconciliation, matching the names
                // set in the cache connection.
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");

                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast38361_cache.dat"))) {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty or missing message shows no toast.
                String text = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

                if (text != null && text.length() > 0)
                    Toast.makeText(Podcast38361.this, text, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives playback broadcasts, but ignores all of them unless the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check uses isCurrentTrackPlaying, which is true whenever the service holds this
            // playlist, playing or not.
            if (!isCurrentTrackPlaying()) {
                return;
            }

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, resetting the seek bar and showing
                    // "0:00".
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(timeText(position));
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // Errors replace the status text, which is kept in saved state.
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the player, off the UI thread, and
     * redraws the list only if something changed. With a connected player it also marks the
     * playing item and stops stale playing marks; without one only file state is checked.
     */
    final class RefreshCacheTask extends AsyncTask {
        public RefreshCacheTask() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            // The fields are read once into finals so the loop works on one playlist and cache
            // service even if the fields change meanwhile.
            final Playlist playlist = Podcast38361.this.playlist;
            final AudioCacheService cacheService = Podcast38361.this.cacheService;

            if (playlist != null && cacheService != null) {
                // When this is false, every downloaded entry is treated as missing its file.
                boolean flagFilesAtStartup = StorageUtils.isExternalStorageAvailable();
                boolean restoreQueuedDownloads = StorageUtils.isDownloadAllowed();

                // Example for the first branch: an entry flagged downloaded whose file was removed
                // gets the flag cleared, changed becomes true, and onPostExecute redraws the list.
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, samePlaylist is false, so the stale
                    // PLAYING/STREAMING check below applies to every entry.
                    AudioItem currentItem = (samePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Entries whose file vanished lose their downloaded flag; entries in
                            // state DOWNLOADED without the flag either gain it (file present) or
                            // fall back to NONE.
                            if (cacheService.containsEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = flagFilesAtStartup && isCachedFilePresent(cacheService, cacheItem.fileName);

                                    if (!fileExists) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state counts as changed either way, since its
                                    // flag or state is rewritten.
                                    boolean fileExists = flagFilesAtStartup && isCachedFilePresent(cacheService, cacheItem.fileName);

                                    if (fileExists)
                                        cacheService.setFlag(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued downloads restart only when downloads are allowed, and
                                // only for remote non-live items; PLAYING or STREAMING marks on
                                // anything but the service's current item become STOPPED.
                                if (restoreQueuedDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        cacheService.download(item.uri, false);
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the player.
                            if (samePlaylist && isCurrentItem) {
                                AudioCacheService targetCache;
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        targetCache = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        targetCache = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the current item's cache state
                                    // untouched.
                                    if (!audioService.isPaused())
                                        continue;

                                    targetCache = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                targetCache.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only downloaded flags and DOWNLOADED states are reconciled
                    // with the files on disk.
                    int numItems = playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.containsEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // A flagged entry whose file is present is left alone; only a
                                // missing file clears the flag.
                                if (cacheItem.downloaded) {
                                    if (flagFilesAtStartup && isCachedFilePresent(cacheService, cacheItem.fileName))
                                        continue;

                                    cacheService.setFlag(uri, false);
                                } else {
                                    // Entries neither flagged nor in state DOWNLOADED need no
                                    // work.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (flagFilesAtStartup && isCachedFilePresent(cacheService, cacheItem.fileName))
                                        cacheService.setFlag(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed into a Boolean that onPostExecute reads.
            return changed;
        }

        @Override
        protected void onCancelled() { }

        /**
         * Redraws the list on the UI thread only when the task was not cancelled and something
         * changed.
         */
        @Override
        protected void onPostExecute(Object obj) {
            Boolean result = (Boolean)obj;

            // The recycler view check guards a task that finishes while the activity is being torn
            // down.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
