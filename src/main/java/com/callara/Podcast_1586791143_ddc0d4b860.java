/*
 * Shows one podcast's episode list and lets the user play and manage its tracks through
 * AudioService, with download and cache state kept by AudioCacheService. A playlist built only
 * from resource arrays is made at once in onCreate. A feed-based one goes through the playlist
 * manager service, and its result comes back to PlaylistManagerReceiver, which stores it in the
 * playlist field and hands it to the player with syncWithServicePlaylist. onStart binds both
 * services and registers three local receivers, and onStop saves state, unbinds and unregisters
 * them in turn. The playlist, audioService and cacheService fields are shared by the menus, the
 * service connections, the receivers and CacheRefreshTask, which reconciles cache states with the
 * player from a background thread.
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
 * refreshAdapter passes this activity to PlaylistAdapter as its click, episode and context-menu
 * listener, so row taps come back to onEpisodeClick and populateContextMenu.
 */
public class Podcast_1586791143_ddc0d4b860 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean downloadsEnabled;
    /**
     * Static and shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Holds the last text given to setTrackTitle, kept even when the title view could not be
     * found.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called and before the connection arrives, so onStart does not
     * bind a second time while the first bind is pending.
     */
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recently started refresh; onStop cancels this one and drops it.
     */
    private Podcast_1586791143_ddc0d4b860.CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below are filled by setTrackInfo and
     * showTrackInfo for dialog 2; showTrackInfo resets the scroll offset to 0 each time.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Declared volatile so a value written on one thread is seen by differsFromLastBad on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that must be expanded through the playlist
     * manager; onCreate and onStop choose between loading, building and saving on this flag.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both the playlist and the service are ready; onCreate starts
     * it at false, and refreshAdapter and PlayerConnection set it back to false after use.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Means a refresh indicator was asked for before the menu item existed; onCreateOptionsMenu
     * shows it then. It is false again once the indicator is shown or hidden.
     */
    private boolean refreshProgressActive;
    /**
     * Copied from playlistExpandable in onCreate; onCreateOptionsMenu keeps the refresh item only
     * while it is true.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot cacheState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Stays -1 until onCreate looks it up with ResourceLookup.getId; the share action uses it to
     * name the podcast when no track is known.
     */
    int themeIndex;
    /**
     * pendingPermissionType and pendingItemIndex hold -1 while no permission request is
     * outstanding.
     */
    private int pendingPermissionType;
    private int pendingItemIndex;
    private PlayerType playerType;
    private Toast toast;
    private int flagMaskA;
    private int flagMaskB;
    private boolean audioServiceBound;
    /**
     * Same pattern as cacheBindRequested: set when bindService is called, so onStart and playTrack
     * do not bind twice, and onStop unbinds even if the connection has not arrived yet.
     */
    private boolean audioBindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Flipped by ColonBlinkRunnable on each run, so consecutive runs alternate the current time
     * view between visible and invisible.
     */
    private boolean colonVisible;
    /**
     * Built in the constructor on the thread that creates the activity, so runnables posted to it,
     * as in showTrackInfo, run on that thread's looper.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1 when none; it is played at
     * most once, by PlayerConnection or refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer colonBlinker;
    private Runnable progressUpdater;

    // Toggles the current time view on each tick so it blinks
    class ColonBlinkRunnable implements Runnable {
        ColonBlinkRunnable() {
        }

        @Override
        public final void run() {
            // Nothing toggles until the time view has been found by setCurrentTimeText.
            if (Podcast_1586791143_ddc0d4b860.this.currentTimeView != null) {
                if (Podcast_1586791143_ddc0d4b860.this.colonVisible) {
                    Podcast_1586791143_ddc0d4b860.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast_1586791143_ddc0d4b860.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after the view is set, so starting from false the first run hides
                // the view and the second shows it.
                Podcast_1586791143_ddc0d4b860.this.colonVisible = !Podcast_1586791143_ddc0d4b860.this.colonVisible;
            }
        }
    }

    /**
     * Sentinels of -1 mark "not looked up yet" or "nothing pending" for the theme, permission
     * request, rotation and auto-play fields.
     */
    public Podcast_1586791143_ddc0d4b860() {
        this.themeIndex = -1;
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.flagMaskA = -536870913;
        this.flagMaskB = -536870913;
        this.audioServiceBound = false;
        this.audioBindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.colonVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Each connection is created once per instance, because unbindService must receive the
        // same ServiceConnection object that bindService was given.
        this.playerConnection = new PlayerConnection();
        this.cacheConnection = new CacheConnection();
        this.colonBlinker = new BlinkTimer(new ColonBlinkRunnable());
        this.progressUpdater = new ProgressUpdater();
    }

    /**
     * Intents that differ only in their extras count as equal for PendingIntent, so callers pass
     * distinct requestCode values to keep separate pending intents; with flags 0 a matching
     * existing one is returned as it is.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2 (the same value
     * playTrack assigns to audioService.playerType) and an optional title. The title is omitted
     * when null or empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", index);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // The playlist id is added only when a playlist is given; the manager prefix and the
            // load intent are added every time.
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586791143_ddc0d4b860_PlaylistManager.getPrefix());
        if (!(title == null || title.isEmpty())) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }
        // The nested PendingIntent gets a fresh request code from IdGenerator.nextId() so it never
        // collides with another intent that loads the same playlist file.
        Intent loadIntent = Podcast_1586791143_ddc0d4b860_PlaylistManager.newLoadIntent(context, "Podcast_1586791143_ddc0d4b860_playlist.json");
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Returns listening_to wrapping "title (artist, album, date) uri". For example, title "Ep1"
     * with artist "Ann" and no album or date gives "Ep1 (Ann) " followed by the uri; with no
     * artist, album or date it gives "Ep1 " and the uri. An empty title gives the uri alone, and a
     * null item gives listening_to around an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String dateText = audioItem.date;
                // Each flag is 1 when its field is non-null and non-empty; the parentheses are
                // added only if at least one is 1.
                int hasArtist = (artist == null || artist.length() <= 0) ? 0 : 1;
                int hasAlbum = (album == null || album.length() <= 0) ? 0 : 1;
                int hasDate = (dateText == null || dateText.length() <= 0) ? 0 : 1;
                if (!(hasArtist == 0 && hasAlbum == 0 && hasDate == 0)) {
                    String line = title + " (";
                    Date date;
                    if (hasArtist != 0) {
                        line = line + artist;
                        if (hasAlbum != 0) {
                            line = line + ", " + album;
                        }
                        if (hasDate != 0) {
                            date = DateParser.parse(dateText);
                            // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL formats the parsed date as
                            // an abbreviated date without a time, in the user's locale.
                            line = line + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum != 0) {
                        line = line + album;
                        if (hasDate != 0) {
                            date = DateParser.parse(dateText);
                            line = line + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate != 0) {
                        date = DateParser.parse(dateText);
                        line = line + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = line + ")";
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                text = title + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * permissionType is also used as the permission request code. Type 1 sets a ringtone, 2
     * a notification sound and 3 an alarm sound. pendingPermissionType and pendingItemIndex stay
     * set only while a request or its rationale dialog is outstanding, and every other exit resets
     * both to -1.
     */
    private void requestStoragePermissionForRingtone(int permissionType, int itemIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = itemIndex;
        // With the permission already granted the sound is set straight away; otherwise the
        // request goes through a rationale dialog when the system asks for one, or directly when
        // it does not.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button goes on to ask for the permission, so declining
                        // or any other button clears the pending state.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast_1586791143_ddc0d4b860.this.pendingPermissionType = -1;
                                Podcast_1586791143_ddc0d4b860.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is reused as the request code, so the permission
                                // result can tell which kind of sound was asked for.
                                ActivityCompat.requestPermissions(Podcast_1586791143_ddc0d4b860.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast_1586791143_ddc0d4b860.this.pendingPermissionType);
                                return;
                            default:
                                Podcast_1586791143_ddc0d4b860.this.pendingPermissionType = -1;
                                Podcast_1586791143_ddc0d4b860.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast_1586791143_ddc0d4b860.this.pendingPermissionType = -1;
                        Podcast_1586791143_ddc0d4b860.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }
        // The permission types map to ringtone flags: 1 to 1, 2 to 2, and 3 to 4. For example,
        // type 3 sets an alarm sound with setAsRingtone(itemIndex, 4). Any other type sets nothing
        // but still clears the pending state.
        switch (permissionType) {
            case 1:
                setAsRingtone(itemIndex, 1);
                break;
            case 2:
                setAsRingtone(itemIndex, 2);
                break;
            case 3:
                setAsRingtone(itemIndex, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to read this podcast's JSON playlist file, accepting a
     * file up to maxAge milliseconds old; the outcome is handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.action.LOAD", null, this, Podcast_1586791143_ddc0d4b860_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586791143_ddc0d4b860_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The pending item and task are cleared at once, while the dialog work is posted to the
     * handler so it runs on the handler's thread whatever thread calls this. Dialog 3 is removed
     * before dialog 2 is shown with the new track info.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast_1586791143_ddc0d4b860.this.removeDialog(3);
                    Podcast_1586791143_ddc0d4b860.this.setTrackInfo(audioItem, streamInfo);
                    Podcast_1586791143_ddc0d4b860.this.trackInfoScrollY = 0;
                    Podcast_1586791143_ddc0d4b860.this.showingTrackInfo = true;
                    Podcast_1586791143_ddc0d4b860.this.showDialog(2);
                    Podcast_1586791143_ddc0d4b860.this.differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the shown playlist, and stores its enum name under
     * REPEAT_MODE in the "com.callara.SoundBoardActivity" preferences; commit writes
     * synchronously. A null or empty message shows no toast, as the options-menu callers pass.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so rapid taps replace its text rather than
            // queueing several toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String status;
        // Compared by reference with the shared empty instance, so only real stream data fills the
        // status lines.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the track title, a blank line, then the
            // song; for example "Ep1" and "Song" give "Ep1", an empty line, and "Song".
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;
            status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
            status = "";
        }
        this.trackInfoShoutcast = status;
        // Artist, album and year are reset to empty strings for every track, so stale values from
        // an earlier track are not shown.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * The same listener serves both buttons, which is why the callers switch on which; back or a
     * touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * True only when a cache service is given, the uri is non-empty and the cached file exists
     * on disk.
     */
    private boolean isCachedFileAvailable(AudioCacheService service, String uri) {
        return service != null && uri != null && uri.length() > 0
                && new File(service.getFilePath(uri)).exists();
    }

    /**
     * False for a null uri; otherwise true unless the uri equals lastBadHtml.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private static String getTimeText(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Unlike the storage request, this always shows the explanation first. The positive button
     * opens the system write-settings screen for this package with request code 50 and leaves the
     * pending type and index set for the result.
     */
    private void requestWriteSettingsForRingtone(int permissionType, int itemIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast_1586791143_ddc0d4b860.this.pendingPermissionType = -1;
                        Podcast_1586791143_ddc0d4b860.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callara"));
                        Podcast_1586791143_ddc0d4b860.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast_1586791143_ddc0d4b860.this.pendingPermissionType = -1;
                        Podcast_1586791143_ddc0d4b860.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast_1586791143_ddc0d4b860.this.pendingPermissionType = -1;
                Podcast_1586791143_ddc0d4b860.this.pendingItemIndex = -1;
            }
        });
    }

    // Keeps the service's playlist position and state in line with a freshly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; the service gets the new
        // playlist and player type 2 otherwise, unless it holds a different playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist equals the shown one, its index is left as it is.
                // When it differs and is not the same playlist, the method returns and the service
                // keeps the other playlist.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the one the
                    // service plays; otherwise the playing item is looked up in the new playlist
                    // by item and then by uri, and -1 results when nothing is playing or nothing
                    // matches.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // Reached whenever the service holds a playlist, so the new playlist takes the
                // service's playback state even when no index was changed.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The title view is looked up once and cached; onStop and playTrack clear the cache so the
     * next call finds the view again.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private static boolean isNowPlayingLoggingEnabled() {
        return false;
    }

    /**
     * Needs recyclerView, which onCreate sets, because the item is taken from its adapter. Nothing
     * is sent when the adapter has no item at index or the service is not bound yet.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.callara.extra.TRACK_INDEX", index);
            if (this.cacheService != null) {
                int position = this.cacheService.getPosition(audioItem.uri);
                // A negative position from the cache is not sent, so only a remembered position
                // makes the service seek.
                if (position >= 0) {
                    intent.putExtra("com.callara.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // The play intent starts the service first; it is bound only if not already bound,
            // with audioBindRequested set so onStart does not bind again.
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.audioBindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * ringtoneType is the flag: 1 ringtone, 2 notification, 4 alarm. Each failure case shows a
     * toast and returns without starting SetRingtoneService. The checks run in order: external
     * storage, playlist, item, live stream, then telephony for type 1.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Reached only with a null playlist, because every branch for a non-null playlist
            // returns above.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private static boolean isAutoPlayEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Takes the ringtone flags 1, 2 and 4, not the permission types; any other value, such as 3,
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
    }

    private static boolean isPlaylistLoggingEnabled() {
        return false;
    }

    /**
     * Gives "podcast_event": the type name lowercased with a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The playlist definition is handed over through setCurrentPlaylist before the service starts.
     * The intent carries only resource ids and the file name. The refresh indicator is shown while
     * the expansion runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586791143_ddc0d4b860_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1586791143_ddc0d4b860/podcast_playlist_25";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast_1586791143_ddc0d4b860_Episode";
        Podcast_1586791143_ddc0d4b860_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586791143_ddc0d4b860_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586791143_ddc0d4b860_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586791143_ddc0d4b860_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586791143_ddc0d4b860_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586791143_ddc0d4b860_playlist.json");
        // The expanded list is written to the same JSON file that startPlaylistLoad reads, so the
        // next screen opening can load it instead of expanding.
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time, with this activity as its listeners and the cache
     * service as it stands; later calls swap in the current playlist, and the cache service only
     * when one is bound.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast_1586791143_ddc0d4b860));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    playlistAdapter.setCacheService(this.cacheService);
                }
            }
        }
        // The saved scroll position is applied after the adapter has the new playlist, so the
        // position refers to the new rows.
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            boolean isSamePlaylist;
            // An explicit auto-play track wins over autoPlayFirst. It plays only when the service
            // is stopped, or paused on another playlist, so playback of this podcast is not
            // interrupted; the request is used up even when nothing plays.
            if (this.autoPlayTrack >= 0) {
                isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class; with no saved value the list scrolls
        // to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 comes back when no row is fully visible, for example a row taller than the
            // screen, and is saved as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // The playback state name and the current track index are stored too, and
                        // commit writes synchronously during onPause.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so older
     * versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Each call starts a new task; onStop cancels the latest one it holds.
     */
    private void startCacheRefresh() {
        this.cacheRefreshTask = new CacheRefreshTask();
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.execute();
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE
     * counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // If the menu item exists the progress shows at once and nothing stays pending; otherwise
        // the request is remembered until onCreateOptionsMenu runs.
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.refreshProgressActive = pending;
    }

    /**
     * Clears the pending flag too, so a later menu rebuild does not show the indicator again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressActive = false;
    }

    /**
     * The playlist goes to the manager through its static setter before the save is requested, and
     * is written to the same JSON file the load reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.action.SAVE", null, this, Podcast_1586791143_ddc0d4b860_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586791143_ddc0d4b860_playlist.json");
        Podcast_1586791143_ddc0d4b860_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onEpisodeClick(int index) {
        // Negative indexes are ignored. The playlist is handed to the manager so the episode
        // screen can read it, and FLAG_ACTIVITY_CLEAR_TOP brings back an existing episode screen
        // instead of stacking a new one.
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast_1586791143_ddc0d4b860_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast_1586791143_ddc0d4b860_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int index) {
        // Each menu entry uses the track index as its item id and the action as its group: 4
        // share, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        // Without a cache service only share can be added.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                boolean isCurrent;
                // The first branch covers remote tracks that are not local and not downloaded yet;
                // every other track takes the second branch.
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.cacheService.isDownloaded(item.uri)) {
                    if (downloadsEnabled) {
                        String uri = item.uri;
                    }
                    boolean isDownloading = this.cacheService != null && this.cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Streaming is offered only while the track's cache state is none of
                    // streaming, downloading, downloaded or playing.
                    boolean canStream = this.cacheService != null && (streamState = this.cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current track, rewind depends on the player's position; for any
                    // other track, on the position the cache remembers. Either way it needs a
                    // position above 0.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getPosition(item.uri) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Play is offered unless this is the current track and it is playing.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getPosition(item.uri) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && this.cacheService.isDownloaded(item.uri)) {
                        contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position and the group the action, as added in
        // populateContextMenu.
        int index = menuItem.getItemId();
        if (index == -1 || this.playlist == null) {
            return super.onContextItemSelected(menuItem);
        }
        // isCurrent guards pause, stop and the player seek, so they act only on the track the
        // service plays from this playlist.
        boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
        switch (menuItem.getGroupId()) {
            case 4:
                AudioItem item = this.playlist.getItem(index);
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return true;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, buildNowPlayingText(item));
                startActivity(intent);
                return true;
            case 13:
                if (this.cacheService != null && this.playlist.getItem(index) != null) {
                    this.cacheService.cancelDownload(this.playlist.getUri(index));
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                return true;
            case 16:
                if (isCurrent) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (isCurrent) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 18:
                // Rewind seeks the player only for the track it plays; the saved position goes
                // back to 0 either way.
                if (isCurrent) {
                    this.audioService.seekTo(0);
                }
                if (this.cacheService != null) {
                    this.cacheService.setLevel(this.playlist.getUri(index), 0);
                }
                // The rows are redrawn so the cleared position shows at once.
                this.recyclerView.getAdapter().notifyDataSetChanged();
                return true;
            case 19:
                if (this.playlist.getItem(index) == null) {
                    return true;
                }
                // With no bound cache service the delete goes out as a DELETE intent that starts
                // the service; otherwise the bound service deletes directly.
                if (this.cacheService == null) {
                    Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.callara.extra.FROM_URI", this.playlist.getUri(index));
                    startService(deleteIntent);
                } else {
                    this.cacheService.deleteDownload(this.playlist.getUri(index));
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586791143_ddc0d4b860_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the static parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The play control sends the playlist's current track. Prev and next go to the service only
     * while it holds this playlist; otherwise they move this playlist's current track. The repeat
     * indicator moves to the next repeat mode.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The service gets this playlist and player type 2 before the play request,
                // replacing any playlist it held; the track index is the playlist's current one,
                // or 0 without a playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.callara.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        } else if (id == R.id.pause || id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(id == R.id.pause ? this.audioService.getPauseAction() : this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(id == R.id.prev ? this.audioService.getPrevAction() : this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                if (id == R.id.prev) {
                    this.playlist.previous();
                } else {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                // The rows are redrawn so the new current track shows in the list.
                this.recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves to the next mode: off, one track, all tracks, then off again.
            Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            if (mode == Playlist.RepeatMode.OFF) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            } else {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     * A playlist built from a feed is loaded from its file when that is at most a day old, and
     * expanded from the feed otherwise (PLAYLIST_NOT_LOADED). While the manager is still loading
     * or expanding, its broadcast brings the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586791143_ddc0d4b860_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The theme lookup runs only while the index is still -1.
        if (this.themeIndex == -1) {
            this.themeIndex = ResourceLookup.getId(this);
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity from a
        // saved state does not play the track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayFirst = false;
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586791143_ddc0d4b860_track_types, R.array.Podcast_1586791143_ddc0d4b860_track_files);
        this.needRefresh = this.playlistExpandable;
        // No new load is started while the manager is still busy; only an expansion in progress
        // turns on the refresh indicator.
        if (Podcast_1586791143_ddc0d4b860_PlaylistManager.isLoadingOrExpanding(this)) {
            if (Podcast_1586791143_ddc0d4b860_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else if (this.playlistExpandable) {
            startPlaylistLoad(86400000L);
        } else {
            // A playlist without feed tracks is built in memory from the four resource arrays and
            // shown at once, with no manager round trip.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Podcast_1586791143_ddc0d4b860/podcast_playlist_25";
            builder.addTracks(this, R.array.Podcast_1586791143_ddc0d4b860_track_files, R.array.Podcast_1586791143_ddc0d4b860_track_titles, R.array.Podcast_1586791143_ddc0d4b860_track_descriptions, R.array.Podcast_1586791143_ddc0d4b860_track_types);
            builder.source = Playlist.PlaylistSource.MANUAL;
            builder.shuffleMode = getPlayOrder();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.itemClassName = "com.callara.Podcast_1586791143_ddc0d4b860_Episode";
            this.playlist = builder.build();
            refreshAdapter();
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The refresh item exists only for a playlist built from a feed. A refresh that began before
     * the menu existed shows its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        if (this.shareMenuEnabled) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressActive) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The stop item sends the stop action to the service whatever playlist it holds.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // The play order stays sequential (getPlayOrder), as on every podcast screen.
                return true;
            case R.id.repeat_mode_off:
                // The repeat items change the mode without a toast, unlike the repeat indicator in
                // onClick.
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.share:
                // The track the service plays, else this playlist's current track, else the
                // podcast's name.
                String text = "";
                if (this.audioService != null && this.audioService.hasActiveTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The service's text is used unless it is empty or the no_track placeholder;
                    // for example "Ep1" gives listening_to of "Ep1", a space, then the item's uri.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying) + " ";
                    }
                    text = text + this.audioService.getCurrentItem().uri;
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceLookup.getName(this, this.themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                // Opens the current episode only while the service holds this playlist and it has
                // a current index.
                if (isPlaylistPlaying() && this.playlist.getCurrentIndex() != -1) {
                    onEpisodeClick(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.refresh:
                // The list position is kept so the expanded playlist opens at the same place.
                saveListPosition();
                expandPlaylist();
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so refreshAdapter can restore it when the
        // list is shown again.
        saveListPosition();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The audio service is bound with a START intent but not started here; playTrack and
        // onClick start it when playback is requested.
        if (!this.audioServiceBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after this screen
        // unbinds.
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // clears the field, so registration stays balanced across start and stop.
        if (this.cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheServiceReceiver, intentFilter);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter2.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter2.addAction("com.callara.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter2);
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
        }
    }

    /**
     * A playlist built from a feed is saved on leaving, unless the manager is saving or expanding
     * it already. The cache is saved before the cache service is let go.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving comes first, before the services are unbound and the receivers that would report
        // its result are unregistered.
        if (this.playlistExpandable && !Podcast_1586791143_ddc0d4b860_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        // Unbinds even when only a bind was requested, so a pending connection is not left behind
        // after the screen stops.
        if (this.audioServiceBound || this.audioBindRequested) {
            unbindService(this.playerConnection);
            this.audioServiceBound = false;
            this.audioBindRequested = false;
        }
        // The adapter drops its cache service before the field is cleared, so rows no longer read
        // from a service that is about to be unbound.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheService(null);
        }
        AudioCacheService.saveCache(this, this.cacheService);
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }
        if (this.cacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        hideRefreshAction();
    }

    /**
     * A service that already holds this playlist is the source of truth, so its object is adopted
     * and keeps the track it plays; a service without a playlist gets this one.
     */
    final class PlayerConnection implements ServiceConnection {
        PlayerConnection() {
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Sets the bound flag as soon as the service reference is taken, and does the playlist
            // work only when both the playlist and the service exist.
            Podcast_1586791143_ddc0d4b860.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast_1586791143_ddc0d4b860.this.audioServiceBound = true;
            AudioService service = Podcast_1586791143_ddc0d4b860.this.audioService;
            Playlist playlist = Podcast_1586791143_ddc0d4b860.this.playlist;
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // A service with no playlist or an empty one counts as free, so it simply takes
                // this screen's playlist.
                boolean sharesPlaylist = servicePlaylist == null || servicePlaylist.size() == 0;
                if (sharesPlaylist) {
                    service.setPlaylist(playlist);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    Podcast_1586791143_ddc0d4b860.this.playlist = servicePlaylist;
                    ((PlaylistAdapter) Podcast_1586791143_ddc0d4b860.this.recyclerView.getAdapter()).setPlaylist(servicePlaylist);
                    sharesPlaylist = true;
                }
                // A service playing another podcast's playlist is left as it is.
                if (sharesPlaylist) {
                    service.playerType = 2;
                    service.setActive(isAutoPlayEnabled());
                }
                // Cache states are reconciled now that the player's track and state can be read.
                startCacheRefresh();
                // An auto-play request waits for the service; it plays once.
                if (Podcast_1586791143_ddc0d4b860.this.autoPlayTrack >= 0) {
                    playTrack(Podcast_1586791143_ddc0d4b860.this.autoPlayTrack);
                    Podcast_1586791143_ddc0d4b860.this.autoPlayTrack = -1;
                    Podcast_1586791143_ddc0d4b860.this.autoPlayFirst = false;
                } else if (Podcast_1586791143_ddc0d4b860.this.autoPlayFirst) {
                    playTrack(0);
                    Podcast_1586791143_ddc0d4b860.this.autoPlayFirst = false;
                }
            }
            // Asks for the options menu to be rebuilt now that a service is bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the audioService field keeps its last reference.
            Podcast_1586791143_ddc0d4b860.this.audioServiceBound = false;
        }
    }

    /**
     * The shared cache file and this podcast's own one are named on every bind, and the rows get
     * the cache so they show each track's state.
     */
    final class CacheConnection implements ServiceConnection {
        CacheConnection() {
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AudioCacheService service = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast_1586791143_ddc0d4b860.this.cacheService = service;
            Podcast_1586791143_ddc0d4b860.this.cacheServiceBound = true;
            service.setCurrentFile("audio_cache.dat");
            service.preloadFile("Podcast_1586791143_ddc0d4b860_cache.dat");
            // If the service already holds this playlist it is made active again when the cache
            // connects.
            if (isPlaylistPlaying()) {
                Podcast_1586791143_ddc0d4b860.this.audioService.setActive(true);
            }
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast_1586791143_ddc0d4b860.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService(service);
            }
            startCacheRefresh();
        }

        /**
         * The adapter stops reading cache state and the cached snapshot is dropped; the
         * cacheService field itself is not changed here.
         */
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast_1586791143_ddc0d4b860.this.cacheServiceBound = false;
            Podcast_1586791143_ddc0d4b860.this.cacheState = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast_1586791143_ddc0d4b860.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService(null);
            }
        }
    }

    // Moves the seek bar along once a second while a track plays
    final class ProgressUpdater implements Runnable {
        ProgressUpdater() {
        }

        @Override
        public final void run() {
            AudioService service = Podcast_1586791143_ddc0d4b860.this.audioService;
            SeekBar bar = Podcast_1586791143_ddc0d4b860.this.seekBar;
            if (service != null && bar != null) {
                // The service reports -1 when it has no position; the clock then shows 0:00.
                int position = service.getCurrentPosition();
                bar.setProgress(position);
                setCurrentTimeText(position != -1 ? getTimeText(position) : "0:00");
                if (service.isPlaying()) {
                    // It reschedules itself only while playing, so after a pause or stop the loop
                    // ends following one last update.
                    bar.postDelayed(this, 1000L);
                }
            }
        }
    }

    /**
     * A loaded or expanded playlist replaces the shown one and goes to the service through
     * syncWithServicePlaylist. A playlist file that could not be loaded is rebuilt from the feed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean expanded = "com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            if (expanded || "com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist = Podcast_1586791143_ddc0d4b860_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Every loaded or expanded playlist is reset to repeat off and sequential
                    // order, whatever mode was shown before.
                    newPlaylist.repeatMode = getDefaultRepeatMode();
                    newPlaylist.shuffleMode = getPlayOrder();
                    Podcast_1586791143_ddc0d4b860.this.playlist = newPlaylist;
                    syncWithServicePlaylist(newPlaylist);
                    refreshAdapter();
                    supportInvalidateOptionsMenu();
                }
                if (expanded) {
                    hideRefreshAction();
                }
            } else if ("com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS"))) {
                hideRefreshAction();
            }
        }
    }

    /**
     * Error broadcasts show their message as a toast. Status changes and accepted load broadcasts
     * redraw the rows, and a load also starts a cache refresh.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1586791143_ddc0d4b860.this, message, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Only the shared cache file and this podcast's own one concern this list.
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (!"audio_cache.dat".equals(fileName) && !"Podcast_1586791143_ddc0d4b860_cache.dat".equals(fileName)) {
                    return;
                }
                startCacheRefresh();
            }
            RecyclerView.Adapter adapter = Podcast_1586791143_ddc0d4b860.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist; an error message replaces
     * the track title, and state or track changes redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.callara.broadcast.ERROR".equals(intent.getAction())) {
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
                return;
            }
            RecyclerView.Adapter adapter = Podcast_1586791143_ddc0d4b860.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Ringtones, notification and alarm sounds are never offered here (ringtoneEnabled and the
    // others stay false), so this receiver is never registered.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files and the player: a
     * download whose file is gone is marked not downloaded, the track the service plays from this
     * playlist shows STREAMING, PLAYING or PAUSED, and any other track left playing shows STOPPED.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        CacheRefreshTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The activity's fields are read once into locals, because this runs on a background
            // thread while the UI thread can replace or clear them.
            Playlist playlist = Podcast_1586791143_ddc0d4b860.this.playlist;
            AudioCacheService service = Podcast_1586791143_ddc0d4b860.this.cacheService;
            AudioService player = Podcast_1586791143_ddc0d4b860.this.audioService;
            boolean changed = false;
            if (playlist == null || service == null) {
                return false;
            }
            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            boolean isSamePlaylist = player != null && playlist.isSamePlaylist(player.getPlaylist());
            // The loop stops early once the task is cancelled, for example by onStop.
            for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                String uri = playlist.getUri(i);
                if (service.containsEntry(uri)) {
                    CacheItem cacheItem = service.getItem(uri);
                    // A track marked downloaded loses its flag when external storage is
                    // unavailable or its cached file is missing, even if the file exists on
                    // storage that is not mounted.
                    if (cacheItem.downloaded && !(storageAvailable && isCachedFileAvailable(service, uri))) {
                        service.setFlag(uri, false);
                        changed = true;
                    }
                }
                CacheItem.CacheState state = service.getStatus(uri);
                if (isSamePlaylist && playlist.getItem(i).isSameAs(player.getCurrentItem()) && !player.isStopped()) {
                    // Paused is checked before streaming, so a paused stream shows PAUSED.
                    CacheItem.CacheState playState = player.isPaused() ? CacheItem.CacheState.PAUSED : player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                    if (state != playState) {
                        service.setStatus(uri, playState);
                        changed = true;
                    }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                    service.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The rows are redrawn only for a refresh that was not cancelled, changed something,
            // and still has an adapter.
            if (!isCancelled() && changed && Podcast_1586791143_ddc0d4b860.this.recyclerView.getAdapter() != null) {
                Podcast_1586791143_ddc0d4b860.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
