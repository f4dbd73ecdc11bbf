package com.callara;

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
 * Podcast activity.
 */
public class Podcast38395 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
            PlaylistAdapter.ContextMenuListener {
    /**
     * Cache file that the cache service is switched to on connect and in onStart; a LOADED
     * broadcast naming this file or the per-activity cache file starts a new CacheSyncTask.
     */
    static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * File the playlist manager loads from and saves to. buildPlayIntent also uses it for the
     * reload PendingIntent it attaches to play intents.
     */
    static final String PLAYLIST_FILENAME = "Podcast38395_playlist.json";
    /**
     * Source stamped on every playlist this activity builds, whether built from resources in
     * onCreate or as the shell in expandPlaylist.
     */
    static final Playlist.PlaylistSource PLAYLIST_SOURCE = Playlist.PlaylistSource.MANUAL;
    /**
     * Identity given to every playlist built here. isSamePlaylist comparisons against the
     * service's playlist decide whether this screen owns what is playing.
     */
    static final String PLAYLIST_ID = "Podcast38395/podcast_playlist_58";
    /**
     * Item class name recorded on built playlists; it names the episode detail activity that
     * onEpisodeClick and the goto-current-track menu item open.
     */
    static final String EPISODE_CLASS_NAME = "com.callara.Podcast38395_Episode";
    /**
     * Shared-preferences file where setRepeatMode persists the chosen repeat mode under the
     * REPEAT_MODE key.
     */
    static final String PREFS_NAME = "com.callara.SoundBoardActivity";

    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be
     * navigated to, passing "material".
     */
    private static AndromoActivity.NavigationHelper parentChecker =
            new AndromoActivity.NavigationHelper();
    /**
     * Gates the download and download-and-play entries in populateContextMenu. While it is false,
     * remote episodes only get stream, cancel and playback entries.
     */
    private static boolean downloadEnabled;

    /**
     * -1 means not yet resolved. onCreate fills it from ResourceLookup.getId, and share fallbacks
     * pass it to ResourceLookup.getName to name the app in the shared text.
     */
    int themeColor = -1;

    /**
     * Local (in-process) broadcast manager; all four receivers are registered on it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Inflated body of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll view to keep the description position across recreation.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel listeners clear
     * it, it is saved in instance state, and on recreation it forces loadPlaylist to use a max age
     * of 0.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo* strings are what dialog 2 displays. They are filled either by showTrackInfo
     * or by the TrackInfoListener in onPrepareDialog, and all are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description; captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Episode whose details are being fetched for the progress dialog 3. Context group 6 sets it,
     * and a finished, failed or cancelled fetch clears it. It is saved as GettingTrackInfo so a
     * recreated activity treats the info dialog as still in use.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup (Downloader, AssetInfoTask or StreamInfoTask). Cancelling dialog 3
     * or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup returned null or the empty StreamInfo.
     * isNewLastBad compares against it so that stream is answered with empty info instead of being
     * queried again; it is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can restore it on recreation.
     */
    private String statusText;

    /**
     * True when the resource track list must be expanded by the playlist manager rather than built
     * in place. It selects the load and expand path in onCreate, the status re-check in onRestart
     * and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, setupAdapter or the player connection plays track 0 once the playlist and service
     * are both available; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set while a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Player service taken from the binder in playerConnection; it is nulled only in onDestroy.
     * serviceBound marks a live connection and serviceBinding a requested one, so onStart does not
     * bind twice.
     */
    private AudioService audioService;
    private Playlist playlist;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Most recently started cache reconciliation pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSnapshot trackSource;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a saved copy no
     * older than expirationMillis. The answer arrives as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver answers by calling expandPlaylist.
     * Example: onCreate passes 86400000 ms (24 hours) normally, and 0 when the info dialog was
     * showing.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent intent = new Intent("com.callara.Podcast38395.PlaylistManager.action.LOAD", null,
                this, Podcast38395_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);

        startService(intent);
    }

    /**
     * Builds an empty playlist shell carrying this screen's id, source, order, repeat mode and
     * item class, and publishes it through the manager's static holder before starting the
     * service. The intent then tells the manager which resource arrays hold the track files,
     * titles, descriptions and types, and asks it to save once it has expanded. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callara.Podcast38395.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast38395_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = PLAYLIST_ID;
        builder.source = PLAYLIST_SOURCE;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = EPISODE_CLASS_NAME;

        Podcast38395_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38395_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38395_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38395_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38395_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Binds the playlist to the list and then handles pending auto-play. The first call creates a
     * PlaylistAdapter with this activity as the episode-click and context-menu listener; later
     * calls swap the new playlist into the existing adapter and keep the old cache service when
     * none is bound. Auto-play needs both the playlist and the service; when the service is not
     * yet bound it waits, and onServiceConnected repeats the same check.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast38395));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not pushed, so a rebind during a reload does not strip
                // download state from the rows.
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        // Scrolling happens after every rebind, so a freshly loaded or expanded list jumps back to
        // the row saved in onPause.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // autoPlayTrack comes from the launching intent and takes priority over
            // autoPlayPending.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback is restarted only when the service is stopped, or when it is
                // paused on a different playlist; a paused service on this same playlist keeps its
                // position.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when the service was busy with this same
                // playlist, so a later rebind will not restart it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so autoPlayPending is left untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Supplies the shuffle order applied to playlists built here and to every playlist the manager
     * hands back. It starts from SEQUENTIAL; only a null starting value would consult the loaded
     * playlist, then the service, and finally fall back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Scrolls the list to the row index that savePlaybackState stored under listIndex in this
     * activity's preferences. It defaults to 0, the top. Example: if row 7 was the first fully
     * visible row at the last pause, the list opens at row 7.
     */
    private void restoreScrollPosition() {
        int index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs !=  null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Audio Cache Service                                      //
    //                                                          //
    //////////////////////////////////////////////////////////////

    private boolean cacheConnected;
    /**
     * cacheConnected marks a live cache connection and cacheBinding a requested one; onStart
     * checks both to avoid a second bind, and onStop clears both.
     */
    private boolean cacheBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioCacheService audioCacheService;

    /**
     * Wraps buildPlayIntent in a PendingIntent that starts the audio service. PendingIntents are
     * matched without comparing extras, so callers pass a fresh requestCode to keep a new track
     * index from being folded into an older pending intent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index,
                                                 String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY command for AudioService: the track index, player type 2, the playlist id
     * when a playlist exists, the manager prefix, an optional title, and a PendingIntent that asks
     * the manager to reload the saved playlist file. The receiver of this intent can therefore
     * have the playlist reloaded.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index,
                                          String title) {
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context,
                AudioService.class);

        intent.putExtra("com.callara.extra.TRACK_INDEX", index);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38395_PlaylistManager.getPrefix());

        // An empty or null title adds no TITLE extra at all.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }

        Intent loadIntent = Podcast38395_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // A new id each call keeps this reload PendingIntent distinct from earlier ones.
        PendingIntent loadPending = PendingIntent.getService(context,
                IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPending);

        return intent;
    }

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Analytics                                                //
    //                                                          //
    //////////////////////////////////////////////////////////////

    private static String buildEventName() {
        // Builds the event name by lower-casing "Podcast" and appending "_event", giving
        // "podcast_event".
        StringBuilder builder = new StringBuilder();
        builder.append("Podcast".toLowerCase());
        builder.append("_event");
        return builder.toString();
    }

    /**
     * A single Toast reused by setRepeatMode, so repeated taps replace the visible message instead
     * of queueing one toast per tap.
     */
    private Toast toast = null;

    private int unsetA = 0xdfffffff;
    private int unsetB = 0xdfffffff;

    /**
     * These switches gate context groups 1, 2 and 3 (ringtone, notification, alarm) and group 4
     * (share). With these values the three sound groups do nothing and sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the toolbar share item and pins it as an always-shown action; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareOptionVisible = true;

    /**
     * Builds share text of the form title (artist, album, date) followed by the URI, wrapped in
     * the listening_to string. Example: title "Ep 1", no artist, album "Show", no date gives "Ep 1
     * (Show) " plus the URI. With no title, only the URI is used; with neither, an empty label is
     * wrapped. Dates go through DateParser and are shown as an abbreviated date.
     */
    private String buildTrackLabel(AudioItem item) {
        String title = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                title = item.title;

                // Parentheses are added only when at least one of artist, album or date is
                // present, and commas appear only between the parts that exist.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasDate) {
                            Date dt = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasDate) {
                            Date dt = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date dt = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, dt.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // The title is non-empty at this point, so a space always separates the label from
                // the URI.
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * The sound action waiting on a permission step: request code 1, 2 or 3 and the chosen row. -1
     * means nothing is pending; every refusal or completion path resets both values.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the pending action first, because the rationale dialog, the permission callback and
     * onActivityResult all resume from these fields. If storage write access is missing, it either
     * shows a rationale dialog whose OK button requests the permission, or requests it directly;
     * the answer then comes to onRequestPermissionsResult. With access already granted it applies
     * the sound immediately and clears the pending state.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both dialog buttons, so anything other than OK
                        // counts as a refusal and drops the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast38395.this,
                                        new String[]{android.Manifest
                                                .permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showPermissionDialog(message, click, cancel);

                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest
                    .permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            return;
        }

        // Request codes map to sound types: 1 is ringtone, 2 notification and 3 alarm. Any other
        // code does nothing but still clears the pending values below.
        switch (requestCode) {
            case 1:
                setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * From API 23 the app needs the user-granted write-settings permission to change system
     * sounds; earlier releases grant it at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Stores the pending action, then explains why write-settings access is needed. OK opens the
     * system write-settings screen with request code 50, and onActivityResult re-checks access for
     * code 50 and resumes through setSoundWithPermission, which then handles the storage
     * permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system screen show this app's toggle directly.
                        intent.setData(Uri.parse("package:com.callara"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, click, cancel);
    }

    /**
     * Builds the shared permission dialog. Both buttons use the same click listener, which tells
     * them apart by the which argument; the cancel listener covers back presses and taps outside
     * the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener click,
                                      DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, click)
                .setNegativeButton(android.R.string.cancel, click)
                .setOnCancelListener(cancel)
                .create().show();
    }

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Service Binding                                          //
    //                                                          //
    //////////////////////////////////////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Unwraps the service from the ServiceBinder's reference. If the service already holds a
        // non-empty playlist with this screen's identity, that instance replaces the local one, so
        // screen and service share one current index and state. A non-empty playlist belonging to
        // another screen is left alone. An empty or missing one is replaced by the local playlist.
        // Then the cache sync starts, pending auto-play runs, and the options menu is rebuilt so
        // goto-current-track visibility updates.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // The adapter is repointed as well, or the rows would keep drawing the
                        // discarded local instance.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Unlike setupAdapter, no stopped or paused check is made here, so a requested
                // track starts even if the service was playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even when the playlist is not loaded yet, so menu visibility reflects the newly
            // bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; the audioService field keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Unwraps the cache service, selects this screen's cache file and preloads the
        // per-activity file, so lookups by episode URI hit the right store. The audio service is
        // re-activated if it is playing this playlist, the adapter gets the cache so rows can show
        // download state, and a sync pass starts.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

            cacheConnected = true;

            audioCacheService.setCurrentFile(Podcast38395.AUDIO_CACHE_FILENAME);
            audioCacheService.preloadFile("Podcast38395_cache.dat");

            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            trackSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Onscreen Detail                                          //
    //                                                          //
    //////////////////////////////////////////////////////////////

    private TextView currentTimeView;
    /**
     * The view fields below are looked up lazily by id and cached; onStop and playTrack null some
     * of them to force a fresh lookup.
     */
    private SeekBar progressBar;
    private TextView trackTitleView;
    private int swatchColor;
    private boolean titleBlinkOn = false;

    /**
     * Each tick toggles the current-time text: it is shown when titleBlinkOn was true and hidden
     * otherwise, and then the flag flips. Nothing happens while the view has not been found.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Stores the text in statusText before touching the view, so the text survives in instance
     * state even when the layout has no track title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Copies the service position into the seek bar and the time label. A position of -1 means
     * none; the bar is then set to -1 and the label reads 0:00. It re-posts itself every 1000 ms
     * only while the service is playing, so the loop ends once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        progressBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted from the info lookup
     * callbacks run there and may touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Cache Synchonization Task                                //
    //                                                          //
    //////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {
        /**
         * Background pass over the playlist that reconciles each cached episode with the file on
         * disk and with the player's live state. It returns whether any entry changed, and
         * onPostExecute refreshes the rows only then. It is started on each service connection and
         * on cache LOADED broadcasts for this screen's files, and onStop cancels it.
         */
        public CacheSyncTask() {
            super();
        }

        /**
         * Works in two modes. With the audio service present, it also marks the service's current
         * track as STREAMING, PLAYING or PAUSED and sets stale PLAYING or STREAMING entries to
         * STOPPED. Without it, only the file checks run. Example: an entry flagged downloaded
         * whose file was deleted gets its flag cleared; an entry in DOWNLOADED state without the
         * flag gets the flag if the file exists, or state NONE otherwise.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Local copies, so onStop clearing the field or the UI thread replacing the playlist
            // cannot affect a running pass.
            final AudioCacheService audioCacheService = Podcast38395.this.audioCacheService;
            final Playlist playlist = Podcast38395.this.playlist;

            if (playlist != null && audioCacheService != null) {
                // Without external storage every file check below fails, so downloaded entries are
                // treated as missing files.
                boolean useCachedFiles = StorageUtils.isExternalStorageAvailable();
                boolean downloadOkay = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used so no item here
                    // matches the current track.
                    AudioItem current = playingPlaylist ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int total = playlist.size();

                    // isCancelled is checked every item, so cancelling from onStop ends the pass
                    // between items.
                    for (int i = 0; i < total && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        String fileName;

                        if (item != null) {
                            fileName = item.uri;
                            boolean isCurrentTrack = item.isSameAs(current);

                            if (audioCacheService.containsEntry(fileName)) {
                                CacheItem status = audioCacheService.getItem(fileName);

                                if (status.downloaded) {
                                    boolean fileExists = false;

                                    if (useCachedFiles && audioCacheService != null &&
                                            status.fileName != null &&
                                            status.fileName.length() > 0) {
                                        File path = new File(
                                                audioCacheService.getFilePath(status.fileName));
                                        fileExists = path.exists();
                                    }

                                    if (!fileExists) {
                                        audioCacheService.setFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (useCachedFiles && audioCacheService != null &&
                                            status.fileName != null &&
                                            status.fileName.length() > 0) {
                                        File path = new File(
                                                audioCacheService.getFilePath(status.fileName));
                                        fileExists = path.exists();
                                    }

                                    if (fileExists) {
                                        audioCacheService.setFlag(fileName, true);
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemStatus = status.state;

                                // Queued downloads are resumed only when downloading is allowed
                                // and the item is remote and not a live stream.
                                if (downloadOkay && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (itemStatus == CacheItem.CacheState.PLAYING ||
                                        itemStatus == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !isCurrentTrack) {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service state wins over whatever the cache recorded. A track
                            // that is neither playing nor paused is skipped without counting as a
                            // change.
                            if (playingPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()){
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    int total = playlist.size();

                    for (int i = 0; i < total && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        String fileName;

                        if (item != null) {
                            fileName = item.uri;
                            if (audioCacheService.containsEntry(fileName)) {
                                CacheItem status = audioCacheService.getItem(fileName);

                                // In this mode an entry counts as changed only when a file check
                                // altered it; healthy downloads and other states are skipped with
                                // continue.
                                if (status.downloaded) {
                                    boolean fileExists = false;

                                    if (useCachedFiles && audioCacheService != null &&
                                            status.fileName != null &&
                                            status.fileName.length() > 0) {
                                        File path = new File(
                                                audioCacheService.getFilePath(status.fileName));
                                        fileExists = path.exists();
                                    }

                                    if (!fileExists) {
                                        audioCacheService.setFlag(fileName, false);
                                    } else {
                                        continue;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (useCachedFiles && audioCacheService != null &&
                                            status.fileName != null &&
                                            status.fileName.length() > 0) {
                                        File path = new File(
                                                audioCacheService.getFilePath(status.fileName));
                                        fileExists = path.exists();
                                    }

                                    if (fileExists) {
                                        audioCacheService.setFlag(fileName, true);
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean result is unboxed. Rows are refreshed only for a completed pass that changed
         * something; a cancelled pass refreshes nothing.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean)result;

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

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Broadcast Receivers                                      //
    //                                                          //
    //////////////////////////////////////////////////////////////

    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and the playlist exist and the service's playlist has
        // this screen's identity. Transport buttons and service broadcasts use it to decide
        // whether they apply here.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Carries the service's current track over to the newly loaded playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // When the service already holds a playlist equal to the current one, only the
                // playback state is copied. A service on a different playlist identity is left
                // untouched and no hand-over happens.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted when its item matches the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by URI. Example: the service reports index 3 but its
                    // current item is not at 3, and that item sits at 5 in the loaded list, so the
                    // loaded list's index becomes 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    boolean matchingTrack = newIndex != -1 && AudioItem.areSame(
                            servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem());
                    if (!matchingTrack) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            newIndex = loadedPlaylist.indexOf(currentItem);

                            if (newIndex == -1) {
                                newIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the loaded list's own
                    // current index.
                    if (loadedPlaylist.isValidIndex(newIndex)) {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Copying the playback state lets the context menu, which reads
                // playlist.playbackState, offer pause or stop correctly without asking the
                // service.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Ignores every service broadcast unless the service is playing this screen's playlist. State
     * changes refresh the rows, position changes move the seek bar and time label, and errors are
     * shown in the title view; now-playing text and track changes are received without further
     * action here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.callara.broadcast.STATE_CHANGED".equals(intentAction)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // No seek bar means no progress display, so the time label is left alone as well.
                if (progressBar == null) {
                    return;
                }

                int newPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

                progressBar.setProgress(newPosition);

                if (currentTimeView == null) {
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatTime(newPosition));
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.callara.broadcast.ERROR".equals(intentAction)) {
                String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reacts to cache events for all episodes: status changes refresh the rows, a deletion of one
     * of this playlist's URIs shows a toast, a load of one of this screen's cache files starts a
     * new sync pass, and non-empty error messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String url = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOfUri(url);
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String url = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(url);

                        if (index != -1) {
                            Toast.makeText(Podcast38395.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files this screen uses trigger a sync; loads for other
                    // screens' caches are ignored.
                    if (fileName.equals(Podcast38395.AUDIO_CACHE_FILENAME) ||
                            fileName.equals("Podcast38395_cache.dat")) {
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
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast38395.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists are taken from the
     * manager's static holder, given repeat OFF and the current order, synced with the service,
     * bound to the list and, when the service was idle or on this playlist, handed to the service.
     * A loaded playlist is also saved back; an expanded one is not, since the expand request
     * already asked the manager to save. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.callara.Podcast38395.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                Playlist loadedPlaylist;
                // Evaluated before the playlist field is replaced, so it compares the service
                // against the previous playlist; a service with no playlist counts as playing
                // here.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();

                loadedPlaylist = Podcast38395_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = order;

                    syncWithServicePlaylist(playlist);

                    setupAdapter();

                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // A missing or expired saved file is answered by rebuilding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.callara.Podcast38395.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                Playlist loadedPlaylist;
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();

                loadedPlaylist = Podcast38395_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = order;

                    syncWithServicePlaylist(playlist);

                    setupAdapter();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the holder returned no playlist, so a failed
                // expansion does not leave it spinning.
                stopRefreshSpinner();
            } else if ("com.callara.Podcast38395.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {
            } else if ("com.callara.Podcast38395.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                String statusString = intent.getStringExtra(
                        "com.callara.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus. Only ERROR_EXPANDING has an effect, stopping the spinner
                    // started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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
     * Registered for the ringtone service's success and error broadcasts; neither action is acted
     * on here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.callara.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Audio Playback                                           //
    //                                                          //
    //////////////////////////////////////////////////////////////

    private int autoPlayTrack = -1;

    /**
     * Sets the playlist index first, then takes the item from the adapter; with no adapter or no
     * item nothing is sent. The service gets the playlist and is marked active, and the play
     * command carries the index plus SEEK_TO when the cache remembers a non-negative position for
     * the URI. If the service is not bound, the same intent is used to bind it. The title view
     * cache is cleared so the next title lookup finds the view again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.callara.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                int position = audioCacheService.getPosition(selectedItem.uri);

                if (position >= 0) {
                    intent.putExtra("com.callara.extra.SEEK_TO", position);
                }
            }

            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Operations                                               //
    //                                                          //
    //////////////////////////////////////////////////////////////

    private void setRingtoneOrAlarm(int position, int type) {
        // Checks, in order, that storage is mounted, a playlist exists, the index is valid, the
        // item is not a live stream and, for ringtones only, that the device has telephony. Each
        // failure shows a toast naming the reason. On success the item, its folder and the sound
        // type go to SetRingtoneService, whose result broadcast reaches SetRingtoneReceiver.
        boolean mounted = isExternalStorageMounted();

        if (mounted) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Podcast38395.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean canUseData = hasTelephony();

                        // Notification and alarm sounds are allowed without telephony. Example: a
                        // device reporting PHONE_TYPE_NONE gets a toast for TYPE_RINGTONE but
                        // proceeds for TYPE_ALARM.
                        if (canUseData || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(Podcast38395.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Podcast38395.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast38395.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast38395.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager is treated as telephony being present, so only an explicit
        // PHONE_TYPE_NONE blocks ringtones.
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for anything else; the callers here only pass those three.
     */
    private String getSoundTypeName(int type) {
        int label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(label);
    }

    /**
     * Applies the mode to the service and the playlist and persists its enum name under
     * REPEAT_MODE with commit, which writes synchronously. mode must be non-null, since its name
     * is taken unconditionally. The toast appears only for a non-empty message, so the menu items,
     * which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String newValue;

        newValue = mode.name();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newValue);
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

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Callback Interfaces                                      //
    //                                                          //
    //////////////////////////////////////////////////////////////

    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions are dropped; RecyclerView reports -1 for a row that no longer has an
        // adapter position. The current playlist is published through the manager's static holder
        // before the detail screen starts, and the launch is handed to AdLoader, which may show an
        // interstitial first. CLEAR_TOP reuses an episode screen already in the task.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast38395_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast38395_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Encodes each action as the menu group id and the row position as the item id, which
     * onContextItemSelected decodes: 11 download and play, 12 download, 13 cancel download, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Remote, non-live episodes
     * not yet downloaded get the download and stream set; local, live and downloaded ones get the
     * playback set. Without a cache service only share is offered, and an invalid position adds
     * nothing.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        AudioItem selectedItem;
        boolean currentTrack = false;

        if (playlist != null && playlist.isValidIndex(position)) {
            selectedItem = playlist.getItem(position);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                String url;

                if (selectedItem != null && selectedItem.isRemote() &&
                        !selectedItem.isLiveStream() &&
                        !audioCacheService.isDownloaded(selectedItem.uri)) {
                    boolean canDownload = downloadEnabled;
                    boolean notCached = true;
                    boolean notCachedOrDownloading = true;

                    if (canDownload) {
                        url = selectedItem.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState status = audioCacheService.getStatus(url);
                            // Download is offered unless the episode is queued, downloading,
                            // already downloaded or playing. Example: a STREAMING episode still
                            // gets plain download, but the check below withholds
                            // download-and-play.
                            notCached = status != CacheItem.CacheState.QUEUED &&
                                    status != CacheItem.CacheState.DOWNLOADING &&
                                    status != CacheItem.CacheState.DOWNLOADED &&
                                    status != CacheItem.CacheState.PLAYING;
                            notCachedOrDownloading = notCached;
                        }
                        canDownload = notCachedOrDownloading;
                    }

                    if (canDownload) {
                        CacheItem.CacheState oldStatus = audioCacheService.getStatus(selectedItem.uri);

                        if (oldStatus != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }

                    url = selectedItem.uri;
                    boolean downloading = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(url);
                        downloading = status == CacheItem.CacheState.DOWNLOADING;
                    }

                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    notCached = true;
                    notCachedOrDownloading = true;

                    url = selectedItem.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(url);
                        // Stream is offered unless the episode is already streaming, downloading,
                        // downloaded or playing.
                        notCached = status != CacheItem.CacheState.STREAMING &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING;
                        notCachedOrDownloading = notCached;
                    }

                    if (notCachedOrDownloading) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        currentTrack = true;
                    }

                    // Pause needs the current track to be playing; stop needs it playing or
                    // paused, and rewind additionally needs a position past 0. For other rows,
                    // rewind appears when the cache remembers a position above 0.
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(selectedItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        currentTrack = true;
                    }

                    // This branch reads the playback state copied onto the playlist by
                    // syncWithServicePlaylist instead of asking the service.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered on every row except the current track while it is Playing.
                    if (!currentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (currentTrack) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(selectedItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (selectedItem != null && audioCacheService.isDownloaded(selectedItem.uri)) {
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
     * Decodes the group id into an action. Cases that call a bound service directly leave intent
     * null; cases that fall back to an intent leave it set, and it is started after the switch.
     * Play and stream return early, and an unknown group or a -1 item id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        AudioItem selectedItem;
        // The item id is the row position set in populateContextMenu.
        final int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 11:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                                // A fresh request code keeps this play PendingIntent from matching
                                // an earlier one for a different track, so the cache starts the
                                // right track once the download completes.
                                int requestCode = IdGenerator.nextId();
                                PendingIntent pending = createPlayPendingIntent(this, playlist, index,
                                        selectedItem.title, requestCode);

                                if (pending != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(selectedItem.uri, false, true, pending);
                                    } else {
                                        intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                        intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pending);

                                        startService(intent);
                                    }

                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    // The DOWNLOAD intent was already started above; clearing it stops the shared
                    // code after the switch from sending it a second time.
                    intent = null;

                    break;
                case 12:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false);
                                } else {
                                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
                                    // Without a bound cache service the download request is left
                                    // in intent and sent by the startService after the switch.
                                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop apply only to the current track of this screen's playlist;
                    // other rows produce no intent.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                    }
                    break;
                case 18:
                    // For the current track the player seeks to 0 and the cache's stored level for
                    // that URI is set to 0; for any other row only the cache level is reset. Rows
                    // are refreshed whenever either happened.
                    boolean sameTrack = false;

                    if (audioService != null && playlist != null) {
                        sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);

                        if (sameTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setLevel(playlist.getUri(index), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setLevel(playlist.getUri(index), 0);
                                sameTrack = true;
                            }
                        }

                        if (sameTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(selectedItem.uri);
                            } else {
                                intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 1 to 3 first make sure write-settings access exists, then pass through
                // the storage permission step in setSoundWithPermission; the digit is reused as
                // the permission request code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            // The progress dialog's onPrepareDialog reads pendingTrack to start
                            // the lookup, so it must be set before showDialog(3).
                            pendingTrack = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                // Share text comes from buildTrackLabel; the fallback names the
                                // app through ResourceLookup.getName with themeColor.
                                String text = buildTrackLabel(selectedItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ResourceLookup.getName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            if (intent != null) {
                startService(intent);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its result
     * code is not relied on; access is re-checked, a still-pending sound action resumes, and a
     * refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the on-screen transport buttons. Play hands the current playlist to the service and
     * plays its current index, or index 0 without a playlist. Previous and next go through the
     * service only when it is on this playlist; otherwise they move the playlist's own index and
     * refresh the rows, changing the selection without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int index;

                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }
                    intent.putExtra("com.callara.extra.TRACK_INDEX", index);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode current = getPlaylistOrder();

                if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                    current = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    current = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle continues from the playlist's current repeat mode, or OFF without one.
                Playlist.RepeatMode current = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Each tap advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // showing a toast for the new mode.
                switch (current) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    ///////////////
    // Lifecycle //
    ///////////////

    @Override
    protected void setContentView() {
        // The audio_main layout supplies the recycler and contentAdLayout views that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Class names of possible parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared NavigationHelper, passing the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the first argument is stored, and a palette of -1 keeps the previous swatch color.
     */
    @Override
    protected void onToolbarSwatchReady(int palette, int swatchColor) {
        if (palette != -1) {
            this.swatchColor = palette;
        }
    }

    /**
     * Sets up the list, restores dialog and spinner state from a saved bundle, and reads the
     * auto-play track only on a fresh launch. Then it obtains a playlist: if the manager is idle,
     * an expandable list is loaded asynchronously and a fixed one is built from resources and
     * bound at once; if the manager is busy, its pending broadcast will deliver the result and
     * only the refresh flags and spinner are restored. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38395_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ResourceLookup.getId(this);
        }

        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still in progress counts as showing info, so the reload below uses max age
            // 0.
            if (pendingTrack != null) {
                wasShowingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Reading the extra only without a saved bundle stops a rotation from replaying the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            final String AUTO_PLAY_TRACK = "AutoPlayTrack";
            final String NOTIFICATION = "fromNotification";

            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra(NOTIFICATION, false);
        }

        autoPlayPending = false;

        if (!Podcast38395_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38395_track_types,
                    R.array.Podcast38395_track_files);

            if (playlistExpandable) {
                // needRefresh keeps the refresh item in the options menu for playlists the manager
                // can expand.
                needRefresh = true;
                // Example: 0 forces a fresh expand while the info dialog was up; otherwise a saved
                // playlist up to 86400000 ms (one day) old is reused.
                loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0 : 86400000L);
            } else {
                // Use manually defined playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast38395_track_files,
                        R.array.Podcast38395_track_titles,
                        R.array.Podcast38395_track_descriptions,
                        R.array.Podcast38395_track_types);
                resourceBuilder.source = PLAYLIST_SOURCE;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = EPISODE_CLASS_NAME;

                playlist = resourceBuilder.build();

                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38395_track_types,
                        R.array.Podcast38395_track_files);
                needRefresh = playlistExpandable;
            }

            if (Podcast38395_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Pins the share item to the toolbar, or removes it when shareOptionVisible is false. The
     * refresh item is kept only when needRefresh is set, and is remembered so the spinner can
     * expand its action view. A spin requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem shareItem;
        if (shareOptionVisible) {
            shareItem = menu.findItem(R.id.share);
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

        if (needRefresh) {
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

    /**
     * refreshMenuItem is null until the menu is built with a refresh item. refreshSpinning means a
     * spin was requested but could not start yet; it is saved as StartProgressWhenActionReady.
     * needRefresh decides whether the refresh item exists at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefresh;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only sets
     * refreshSpinning, and onCreateOptionsMenu starts the spin later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred flag, so a later menu
     * rebuild will not restart the spin.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Dialog 2 shows track info in the inflated layout; its OK button and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it stops the
     * lookup task and removes the dialog. Dialog 3 is removed after each lookup, so every
     * showDialog(3) builds a new one and runs onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case 3:
                ProgressDialog busy = new ProgressDialog(this);

                dialog = busy;

                busy.setMessage(getString(R.string.getting_track_info));
                busy.setIndeterminate(true);
                busy.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For dialog 2, fills the title (or a no-title string) and shows each optional section, with
     * its heading, divider line and text, only when its value is non-empty; empty ones are set to
     * GONE. For dialog 3, starts the lookup for pendingTrack; a missing track closes the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; before layout the
                            // scroll view has no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrack;

            if (track != null) {
                // A live stream that failed last time is answered with empty info at once. Any
                // other live stream is queried through a Downloader, and a null or empty answer
                // records its URI in lastBadHtml before the info is shown.
                if (track.type.isLiveStream()) {
                    if (isNewLastBad(track.uri)) {
                        pendingTrack = track;
                        Downloader downloader = new Downloader(new Downloader.DownloadListener() {
                            @Override
                            public void onError(String url, int errorCode) {
                            }

                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                if (info == null || info == StreamInfo.empty()) {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, info);
                            }
                        });
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, StreamInfo.empty());
                    }
                } else {
                    pendingTrack = track;
                    // For non-live items the listener clears the task state, then on the main
                    // thread replaces the progress dialog with dialog 2, filling artist, album and
                    // year from the result or with empty strings when it is null.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = track.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String url = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            StringBuilder builder = new StringBuilder();

                            // The asset path is the playlist folder joined to the URI. Example:
                            // folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3"; a null or
                            // empty folder gives "ep1.mp3".
                            if (folder != null && !"".equals(folder)) {
                                builder.append(folder);
                                builder.append("/");
                            }

                            builder.append(url);

                            url = builder.toString();

                            AssetFileDescriptor afd = getAssets().openFd(url);

                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last stream whose lookup failed; null is never
     * treated as new.
     */
    private boolean isNewLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state, then on the main thread swaps the progress dialog for the info
     * dialog. With real stream data, the song title is appended to the item title after a blank
     * line, and the stats text lists online or offline status (status not 0 counts as online),
     * current and unique listeners, peak and maximum listeners and bitrate. Example: item "Live"
     * with song "Tune" gives the title "Live", a blank line, then "Tune". Artist, album and year
     * are cleared.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String extraInfo;
                    boolean streamDataAvailable = streamInfo != null && streamInfo != StreamInfo.empty();

                    if (streamDataAvailable) {
                        String crlf = System.getProperty("line.separator");
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? (item.title + crlf + crlf + streamInfo.getSongTitle()) :
                                item.title;
                        extraInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                crlf +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                crlf +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                crlf +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                crlf +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        extraInfo = "";
                    }

                    trackInfoShoutcast = extraInfo;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Shows goto-current-track only when the service is on this playlist and it has a current
     * index. supportInvalidateOptionsMenu calls from the service connection and the playlist
     * receiver re-run this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean visible = false;
        MenuItem tagsItem;

        tagsItem = menu.findItem(R.id.goto_current_track);

        if (tagsItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();

                if (samePlaylist && current != -1) {
                    visible = true;
                }
            }

            tagsItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position and playback state, then re-expands the playlist. Share uses
     * the service's now-playing text (unless it is the no-track string) followed by the item URI,
     * or the label of the playlist's current item, with the app name as the last fallback.
     * Goto-current-track opens the detail screen like an episode click but without the ad step.
     * Repeat items need a playlist; unhandled items go to the superclass.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean processed = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String title = "";
                // With no active track on the service, the text comes from the playlist's own
                // current item, which exists even when nothing is playing.
                if (audioService != null && audioService.hasActiveTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            title = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ResourceLookup.getName(this, themeColor));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                sharingIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(sharingIntent);
                break;
            case R.id.goto_current_track:
                if (playlist == null || audioService == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int current = playlist.getCurrentIndex();

                    if (!samePlaylist || current == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, Podcast38395_Episode.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", current);

                        Podcast38395_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                processed = false;
                break;
            }
            default:
                processed = false;
        }

        if (!processed) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission. A grant applies the sound to the remembered
     * track; a denial, or the empty result of an interrupted request, does nothing. The pending
     * values are cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Screen rotation recorded in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;

    /**
     * For expandable playlists, resets the ad loader and re-reads the manager's saved status:
     * EXPANDED triggers a fresh expand, SAVED reloads with a one-day (86400000 ms) max age, and
     * any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast38395_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player with a START intent; BIND_AUTO_CREATE creates the service but does not
     * start it. The cache service is both started and bound, so it keeps running after onStop
     * unbinds. An already connected cache is pointed back at this screen's files. Each receiver is
     * registered only while its field is null, and onStop nulls them, so repeated onStart calls
     * never register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.callara.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBinding) {
            cacheBinding = true;
            Intent intent;
            intent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheConnected) {
                if (audioCacheService != null) {
                    audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
                    audioCacheService.preloadFile("Podcast38395_cache.dat");
                }
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");

            serviceFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.callara.broadcast.ERROR");

            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        IntentFilter ringtoneFilter;
        if (ringtoneReceiver == null) {
            ringtoneFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.callara.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        IntentFilter playlistFilter;
        if (playlistReceiver == null) {
            playlistFilter = new IntentFilter("com.callara.Podcast38395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.callara.Podcast38395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.callara.Podcast38395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.callara.Podcast38395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.callara.Podcast38395.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The description scroll is read live from the
     * dialog, and only while it is showing, so a closed dialog keeps the last captured offset out
     * of the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible (-1),
     * so restoreScrollPosition can return to it. With a playlist it also stores the playback state
     * name and current index; playbackState must be non-null, since name() is taken
     * unconditionally.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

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
    }

    /**
     * Saving here, the last callback guaranteed before the process may be killed, keeps the scroll
     * position current.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Publishes the playlist through the manager's static holder, then asks the manager to write
     * it to the playlist file; the holder must be set first, because the intent carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callara.Podcast38395.PlaylistManager.action.SAVE", null,
                this, Podcast38395_PlaylistManager.class);

        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Podcast38395_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Tears down what onStart set up. The playlist is saved unless the manager is already saving
     * or expanding, the cache sync is cancelled, and the player is unbound. The adapter drops the
     * cache service before the cache is persisted and unbound. The receivers are then
     * unregistered, the cached views are released, and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast38395_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter drops the cache before the service reference is cleared, so rows drawn after
        // this point do not reach a service that is no longer bound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCacheService(null);
        }

        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    /**
     * The info lookup is cancelled before the superclass tears the activity down, so a late result
     * has no task to report through; the service reference is also dropped here.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Activity Analytics                                        //
    //                                                          //
    //////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title reuses the activity's toolbar title string.
        return getString(R.string.Podcast38395_activity_title);
    }

    /**
     * Constant analytics type for every podcast screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
}
