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
 * Lists the episodes of the podcast and controls playback through the
 * audio service and the audio cache service.
 */
public class Podcast38344 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener  {

    // Context menu groups.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Context-menu group IDs select the action in onContextItemSelected, while each menu item's
     * own ID carries the playlist index of the row, so one group value serves every row.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Managed dialogs.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while metadata is fetched; onPrepareDialog starts the fetch from
     * pendingItem, so showing this dialog is what launches the background work.
     */
    private static final int DIALOG_GETTING_TRACK = 3;

    // Permission and activity request codes.
    private static final int REQUEST_RINGTONE = 1;
    /**
     * The three sound request codes double as pendingRequestCode values; ensureStoragePermission
     * and onRequestPermissionsResult map them to the matching RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult uses it to
     * resume the stored ringtone request once the user returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so shared by all instances of the screen; populateContextMenu offers the download
     * items only while it is true, and Java's default makes it false until assigned.
     */
    private static boolean downloadEnabled;

    /**
     * Shared helper that isParentReachable queries with the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    ///// Instance variables /////
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist the list shows. When the bound service already holds a playlist with the same
     * ID, this field is replaced by the service's own object, so both see the same current index
     * and playback state.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * first bind completes, which is why nearly every caller checks it first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop after unbinding; background code
     * takes a snapshot of it rather than reading it repeatedly.
     */
    private AudioCacheService cacheService;

    /**
     * Assigned in onCreate; many methods cast its adapter to PlaylistAdapter, so any adapter set
     * on it has to be of that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A single reused Toast, so repeated repeat-mode taps replace the shown message instead of
     * queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Inflated by onCreateDialog for the track-info dialog; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Read by progressUpdater and the position-change receiver, which both do nothing while it is
     * null; onStop clears it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Found lazily by setStatusText; playTrackAt and onStop clear it so the next status update
     * looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * Last non-default toolbar color reported by onToolbarSwatchReady; -1 reports are ignored
     * there.
     */
    private int toolbarColor;

    /**
     * -1 means not yet looked up; onCreate fills it from ResourceLookup.getId, and the share
     * fallbacks pass it to ResourceLookup.getName.
     */
    int themeIndex = -1;
    /**
     * Together with pendingTrack this carries one ringtone request across the rationale dialog,
     * the settings screen and the permission prompt; -1 in both means nothing is pending, and the
     * decline, cancel, grant and result paths below reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    private int flags = 0xdfffffff;
    private int defaultFlags = 0xdfffffff;
    /**
     * Filled from the display rotation at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is consumed
     * by onServiceConnected or refreshAdapter and then set back to -1 so the track starts at most
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * Set true by onRetainCustomNonConfigurationInstance when the activity is being recreated for
     * a configuration change, and set false again in onPause.
     */
    private boolean configChanging;
    /**
     * bindRequested keeps onStart and playTrackAt from issuing a second bind while one is
     * outstanding; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * When set, track 0 plays once the service binds or the adapter refreshes; onCreate clears it,
     * so only code that sets it later triggers this path.
     */
    private boolean autoPlayPending;
    /**
     * cacheStarted plays the role of bindRequested for the cache service: onStart starts and binds
     * once, and onStop resets both flags after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * True when the resource arrays describe a playlist the manager expands; then loading goes
     * through the manager, onRestart reloads, and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Records a request to start the refresh animation made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; saved in instance state so a recreated
     * activity shows the same menu.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Kept even when the title view cannot be found, so it is saved in instance state and shown
     * again after recreation.
     */
    private String statusText;
    private CacheSnapshot cacheListener;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Latest sync task; startCacheSync replaces the reference with each call, and onStop cancels
     * the task held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Obtained in onCreate before onStart registers the receivers with it; all four receivers
     * listen to in-process local broadcasts only.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Text fields for the track-info dialog, filled by showTrackInfo or the track-info listener
     * and written to and read from instance state so an open dialog survives recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched. A restored non-null value makes onCreate load the
     * playlist with a maximum age of 0, and onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URL whose stream page last failed to parse; volatile because the Downloader's error callback
     * writes it and the UI thread reads it through isNewHtml to skip a repeat fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel
     * callbacks clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description area, captured in onSaveInstanceState and applied by a
     * posted runnable in onPrepareDialog; showing fresh info resets it to 0.
     */
    int trackInfoScrollY;

    // Ringtone/notification/alarm settings
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate the matching context-menu actions in onContextItemSelected; when a flag is
     * false the selection does nothing but still counts as handled.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * onCreateOptionsMenu pins the share item to the toolbar while this is true and removes the
     * item otherwise.
     */
    private boolean shareMenuVisible = true;
    /**
     * Toggled by the blinker on each tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from background callbacks run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the audio service binder; onStart and playTrackAt bind with this connection and
     * onStop unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service object itself, so calls below go straight to the
            // service instance in this process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // If the service already holds a non-empty playlist with our ID, the activity adopts
            // the service's object; if the service holds none or an empty one, it takes ours; a
            // service on a different non-empty playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service already plays this playlist; adopt its copy.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }
                // Cache states depend on the player's state, so they are synced again now that the
                // service is known.
                startCacheSync();
                // Autoplay waits for the bind because playTrackAt needs audioService; a specific
                // track from the launch intent takes priority over the play-from-start flag.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // onPrepareOptionsMenu shows the go-to-current-track item only when the service is
            // bound and on our playlist, so the menu is rebuilt after each bind.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference itself stays set until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder; onStart starts the service and binds with this
     * connection, and onStop unbinds it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The same two calls run in onStart when the cache service is already bound, so both
            // the shared cache file and this screen's own file are selected on every start.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38344_cache.dat");
            // With the cache available, a service already on our playlist is marked active.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter may have been created before the cache connected, so it is handed the
            // service here; onServiceDisconnected and onStop hand it null again.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // References are dropped so the adapter and the activity stop calling a service that
            // is gone.
            cacheBound = false;
            cacheListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    // Toggles the visibility of the current time display.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so successive ticks alternate;
            // until the time view has been found by setCurrentTimeText, ticks do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is passed to the seek bar as is, while the label shows
                    // "0:00" instead of a formatted negative time.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable posts itself one second later only while the service reports
                    // playing, so the loop stops by itself when playback pauses or stops and has
                    // to be posted again to restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast38344.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns true; onServiceConnected passes this to setActive when it shares a playlist with the
     * service.
     */
    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Returns OFF; both playlist receivers apply it to every loaded or expanded playlist,
     * replacing whatever repeat mode the playlist carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Restore the scroll position to where it was before the user navigated
     * away from this activity.
     */
    private void restoreScrollPosition() {
        int listIndex;

        // A private preferences file for this activity; the index defaults to the first row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Reads the index written by savePlaybackState in this activity's private preferences;
        // with nothing saved the list scrolls to row 0.
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save our playback state, including scroll position, player state, and
     * current track.  Called from onPause.
     */
    private void savePlaybackState() {
        int listIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;
        if (layoutManager != null) {
            // Stores the first completely visible row; NO_POSITION, as with an empty list or no
            // fully visible row, is stored as 0 so restoreScrollPosition gets a valid index.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause or the
                    // refresh action continues.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Build an intent to play the specified track.
     *
     * @param context The context which serves as the basis for the intent.
     * @param playlist The current playlist.
     * @param trackIndex The index of the track in the playlist.
     * @param trackTitle The title of the track.
     * @return An intent to play this track.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
            int trackIndex, String trackTitle) {
        // An explicit PLAY intent for AudioService carrying the track index, player type, playlist
        // ID and the manager's action prefix, so the service can act on it without the activity
        // being bound.
        Intent anIntent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);

        anIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        anIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            anIntent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        anIntent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38344_PlaylistManager.getActionPrefix());
        // The title extra is added only when non-empty, so a null or blank title leaves the extra
        // absent.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            anIntent.putExtra("com.callara.extra.TITLE", trackTitle);
        }

        // The manager's load intent for the saved playlist JSON is wrapped in a PendingIntent with
        // a request code from IdGenerator.nextId() and handed to the service inside the play
        // intent.
        final Intent loadIntent = Podcast38344_PlaylistManager.createLoadIntent(context,
                "Podcast38344_playlist.json");
        anIntent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return anIntent;
    }

    /**
     * Return an intent to play the specified track.
     *
     * @param context The context which will be the basis for the intent.
     * @param playlist The current playlist, may be null or empty.
     * @param trackIndex The index of the track within the playlist.
     * @param trackTitle The track title.
     * @param requestCode An Intent request code.
     * @return A PendingIntent to play this track.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
            Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        // Used by the download-and-play action: the cache service is given this PendingIntent to
        // start the track later. Flags of 0 mean an existing PendingIntent with the same request
        // code and an equal intent is returned as it was created.
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Build the "listening to" text for the track.
     *
     * @param audioItem The current item, e.g., song.
     * @return the text to share.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title;
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String text = "";

        // Worked example: title "Intro", no artist, album "Season", no year, uri "u" gives "Intro
        // (Season) u" before wrapping; a title with no metadata gives "Intro u".
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Artist, album, and release year.
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    // Produces, e.g.:
                    //   Song (Artist, Album, Date)
                    //   Song (Album, Date)
                    //   Song (Date)
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            // The year field is parsed by DateParser and shown through DateUtils
                            // in the device's abbreviated date form, not as the raw string.
                            Date date = DateParser.parse(year);
                            text += ", " +
                                    DateUtils.formatDateTime(Podcast38344.this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                text += ", " +
                                        DateUtils.formatDateTime(Podcast38344.this,
                                                date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                text += DateUtils.formatDateTime(Podcast38344.this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    text += ")";
                }

                // The URI always follows after a space once a non-empty title was used, so shared
                // text carries a link to the episode.
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.uri;
            } else {
                // Title is missing; use the URL as the title.
                String url;

                // With no title the URI alone is the text; with neither, the text stays empty
                // before it is wrapped.
                url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The result is passed through the listening_to format, so callers get the wrapped
        // sentence even when the item contributed no text.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Ensure that we have permission to write to the external storage.
     * If we do, set the sound; if we don't, ask for it, explaining why
     * if necessary.
     */
    private void ensureStoragePermission(int pendingRequestCode, int pendingTrack) {
        // The request is stored first so that whichever path completes it, now, after the
        // rationale dialog, or in onRequestPermissionsResult, knows the action and track.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrack = pendingTrack;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.  If we need to, inform
            // the user why we need to write to external storage.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale is shown only when the platform says one is warranted; the
                // positive button then makes the same request as the direct path below.
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, so it dispatches on which: OK
                        // requests the permission with the stored code so
                        // onRequestPermissionsResult can route the result, and Cancel or anything
                        // else drops the request.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast38344.this,
                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                Podcast38344.this.pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declined; don't make changes.
                            Podcast38344.this.pendingRequestCode = -1;
                            Podcast38344.this.pendingTrack = -1;
                            break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap also drops the stored request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast38344.this.pendingRequestCode = -1;
                        Podcast38344.this.pendingTrack = -1;
                    }
                };

                // Provide an explanation why we need to write to external storage.
                showConfirmDialog(msg, clickListener, cancelListener);
                return;
            }
            // No explanation needed; request the permission.
            ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                pendingRequestCode);
            return;
        }
        // Permission has already been granted.  Go ahead.
        switch (pendingRequestCode) {
        // Permission already granted: the stored code picks the ringtone type and the sound is set
        // at once; an unknown code is ignored.
        case REQUEST_RINGTONE:
            setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_NOTIFICATION_SOUND:
            setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_ALARM_SOUND:
            setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Reset after acting so a later permission result cannot replay this request.
        this.pendingRequestCode = -1;
        this.pendingTrack = -1;
    }


    /** Kick off a playlist load.  The service performs the load and sends a
     *  broadcast when it's finished.
     *
     * @param playlistMaxAgeMillisecs The maximum age, in milliseconds, before
     * a saved playlist is considered stale and must be refreshed.
     */
    private void startPlaylistLoad(long playlistMaxAgeMillisecs) {
        // The manager loads the named file and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into showing the playlist or
        // expanding it from resources. Callers pass 0 or 86400000 ms, which is 24 × 60 × 60 ×
        // 1000, one day.
        final Intent serviceIntent = new Intent("com.callara.Podcast38344.PlaylistManager.action.LOAD",
                null, this, Podcast38344_PlaylistManager.class);
        serviceIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38344_playlist.json");
        serviceIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Display information about the selected track.
     * <p>
     * This may be called from a background thread, so the dialog is
     * shown via the handler.
     * @param audioItem The selected track.
     * @param streamInfo Metadata from the streaming server, or null.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Clearing these first tells the progress dialog's cancel listener and onSaveInstanceState
        // that no fetch is running any more.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Callers include background task callbacks, so all dialog and field work is posted to
            // the main-thread handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String newLine;

                    // removeDialog discards the progress dialog instance, so the next showDialog
                    // for it creates and prepares a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK);
                    // StreamInfo.empty() is compared by identity, so both null and the shared
                    // empty value take the plain-title branch.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        // We got a stream title from the server.
                        // Show it below the track's title.
                        newLine = System.getProperty("line.separator");
                        // The server's song title goes below a blank line; title "Radio" with song
                        // "Tune" becomes "Radio", an empty line, then "Tune".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackTitle = audioItem.title + newLine + newLine +
                                    streamInfo.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }
                        // A nonzero status reads as online; the listener counts and bitrate
                        // follow, one per line.
                        trackShoutcast = getString(
                            streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                            );
                        trackShoutcast += newLine + getString(
                            R.string.metadata_current_listeners,
                            streamInfo.currentListeners,
                            streamInfo.uniqueListeners
                            );
                        trackShoutcast += newLine + getString(
                            R.string.metadata_peak_listeners,
                            streamInfo.peakListeners
                            );
                        trackShoutcast += newLine + getString(
                            R.string.metadata_max_listeners,
                            streamInfo.maxListeners
                            );
                        trackShoutcast += newLine + getString(
                            R.string.metadata_bitrate,
                            streamInfo.bitrate
                            );
                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }
                    // Stream items carry no artist, album or year here, so these are blanked to
                    // hide those dialog sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Display a confirmation dialog with the specified message and buttons.
     *
     * @param msg The message to be displayed.
     * @param clickListener Callback which handles clicks for OK and Cancel.
     * @param cancelListener Callback which handles the case where the user
     * cancels without a response.
     */
    private void showConfirmDialog(String msg,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which must tell them apart by its which argument.
        new AlertDialog.Builder(Podcast38344.this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Test whether the provided HTML is different from the last bad HTML.
     *
     * @param html The HTML string to be tested.
     * @return True if this HTML is different from the last bad HTML.
     */
    private boolean isNewHtml(String html) {
        // A null URL counts as not new, so onPrepareDialog shows the stream's info without
        // fetching; any other URL is new unless it equals the last one that failed.
        if (html != null) {
            return !html.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Set the status text.
     * @param text The text to display.
     */
    private void setStatusText(String text) {
        // The text is stored before the view lookup so it can be saved and restored even while the
        // view is not found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Show the current playback time. */
    private void setCurrentTimeText(String text) {
        // The view is looked up once and cached; the blinker relies on this cached field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Request permission to modify system settings. */
    private void requestWriteSettingsPermission(int pendingRequestCode, int pendingTrack) {
        // The stored request survives the trip to the system screen; onActivityResult rechecks
        // canWriteSettings and continues with the storage-permission step.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrack = pendingTrack;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new
                                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for the package URI
                            // "package:com.callara" so it shows this app's own toggle.
                            intent.setData(Uri.parse("package:com.callara"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declined; don't make changes.
                            Podcast38344.this.pendingRequestCode = -1;
                            Podcast38344.this.pendingTrack = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Podcast38344.this.pendingRequestCode = -1;
                        Podcast38344.this.pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * Hand the loaded playlist to the audio service, keeping the service's
     * current track where the service already plays a playlist with the
     * same ID.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while trying to keep the track the service
        // is on. With no service playlist, the new one is handed over unchanged; a service on a
        // playlist with another ID is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers assign the new playlist to the playlist field before calling, so this
                // compares the service's playlist with the new one; when they are equal the
                // current index is left as it is.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the player's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item and then by URI. Example: index 3 holds X but the player plays Y,
                    // found at 5 in the new list, so 5 is used.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                        // Find the player's current track, if any, among
                        // the new playlist's tracks.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An unmatched track leaves -1, which fails isValidIndex, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player's state is copied so menus built from playlist.playbackState match the real
                // player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /** Start playing a track from the playlist.
     *
     * @param index Index in the playlist.
     */
    private void playTrackAt(int index) {
        // The playlist's index moves even when nothing can start, but the item comes from the
        // adapter; with no adapter, no item at that index, or no service, no playback intent is
        // sent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            // The service gets this playlist before the play intent so that TRACK_INDEX refers to
            // it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", index);
            // A saved position of 0 or more from the cache resumes the episode there; a negative
            // value means none and no SEEK_TO extra is sent.
            if (cacheService != null) {
                // Resume from the saved position, if any.
                int position = cacheService.getPosition(audioItem.uri);
                if (position >= 0) {
                    serviceIntent.putExtra("com.callara.extra.SEEK_TO", position);
                }
            }
            startService(serviceIntent);
            // Cleared so the next status update looks the view up again.
            trackTitleView = null;
            // If the service was started but not yet bound, the same intent is used to bind, and
            // onServiceConnected then syncs the playlist.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set a track as ringtone, notification sound or alarm sound.
     *
     * @param index Index of the track in the playlist.
     * @param ringtoneType Ringtone type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // The checks run in this order and each failure ends with its own toast: storage mounted,
        // playlist present, valid index, not a live stream, and, for ringtones only, a telephony
        // device.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed on devices without telephony; only the
        // ringtone type is refused there.
        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService does the copy and registration and reports back through the
        // broadcasts SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Set the repeat mode for the current playlist and save it as the default.
     * 
     * @param repeatMode The new repeat mode.
     * @param message An optional toast to display.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences pref;
        SharedPreferences.Editor prefEditor;
        
        // The mode is applied to the service, the activity's playlist and the preferences, so it
        // takes effect now and is kept as the saved default.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Stored in the shared "com.callara.SoundBoardActivity" preferences under REPEAT_MODE as
        // the enum name.
        pref = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0 &&
                message != null && message.length() > 0) {
            // The toast is created once and its text replaced, so quick taps update one toast
            // rather than stacking several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Return a string for this ringtone type, e.g., "notification".
     *
     * @param ringtoneType Ringtone type.
     * @return String representing the ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        // Every caller in this class passes one of these three RingtoneManager types; any other
        // value throws IllegalArgumentException.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Return the event name for our analytics Event category.
     *
     * @return the given name string.
     */
    private static String getAnalyticsEventName() {
        // Evaluates to "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Ask the playlist manager to build the playlist from the resources
     * and save it.
     */
    private void expandPlaylist() {
        // The manager takes its starting playlist from the static current playlist set here, fills
        // it from the four resource arrays, saves it to JSON, and answers with PLAYLIST_EXPANDED,
        // whose handler stops the refresh animation started at the end.
        final Intent serviceIntent = new Intent("com.callara.Podcast38344.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast38344_PlaylistManager.class);
        // No tracks are added here; the builder only supplies ID, order, repeat mode and the
        // episode class name for the manager to use.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // This ID must stay equal to the one in onCreate, since isSamePlaylist comparisons link this
        // screen to the service's playlist.
        playlistBuilder.id = "Podcast38344/podcast_playlist_8";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getPlayOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "com.callara.Podcast38344_Episode";
        Podcast38344_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        serviceIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38344_track_files);
        serviceIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38344_track_titles);
        serviceIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38344_track_descriptions);
        serviceIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38344_track_types);
        serviceIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38344_playlist.json");
        // Saving right after expanding is why handlePlaylistExpanded does not call savePlaylist
        // itself.
        serviceIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /** Set the data for the adapter, or if the adapter already exists, update
     * the data in the adapter.  If needed, start the music player.
     */
    private void refreshAdapter() {
        // Safe to call before onCreate has set up the list; it simply returns.
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        // The adapter is created on the first call and updated afterwards, so scroll state and
        // view holders survive a playlist reload.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(
                    this, this, this,
                    playlist, cacheService,
                    R.layout.podcast_list_row_podcast38344);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }
        // Scroll position is restored on every refresh, including after a reload triggered by the
        // refresh menu item.
        restoreScrollPosition();
        // Autoplay starts only if the player is stopped, or paused on another playlist, so a
        // paused episode of ours is not restarted. Without a playlist or service the flags are
        // kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so the shared flag reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Get the chosen play order.
     *
     * @return The play order.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        // The local starts as SEQUENTIAL, so the null branch is not entered and SEQUENTIAL is
        // returned.
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /** Whether the audio service is playing our playlist. */
    private boolean isPlayingPlaylist() {
        // Compares playlist IDs only; true when the service holds our playlist whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Whether we may modify system settings. */
    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install, so only newer devices need
        // the system screen.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Bring the cache states of the playlist's items up to date in the background. */
    private void startCacheSync() {
        // A new task is made on every call; AsyncTask.execute runs tasks one after another on its
        // serial executor, so overlapping syncs queue instead of running together.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /** Whether this device has telephony, i.e. can use a ringtone. */
    private boolean isPhone() {
        // A null TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
        // refused a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or absent storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether the cache's file for this entry exists. */
    private boolean cachedFileExists(String path) {
        // False for no service or an empty path; otherwise asks the cache for the stored file's
        // path and checks the file exists.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /** Whether the given cache's file for this entry exists. */
    private static boolean cachedFileExists(AudioCacheService cache, String path) {
        // Static form used by CacheSyncTask with its own snapshot of the service, so the
        // background thread never reads the activity field.
        return cache != null && path != null && path.length() > 0
                && new File(cache.getFilePath(path)).exists();
    }

    /**
     * Start (or re-start) the refresh animation.
     */
    private void startRefreshAnimation() {
        // If the menu is not built yet, the request is remembered and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stop the refresh animation.
     */
    private void stopRefreshAnimation() {
        // progressWhenReady is cleared too, so a menu built later does not restart the animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist() {
        // The intent carries only the file name; the manager writes whatever playlist is set as
        // its static current playlist at this point.
        Intent serviceIntent = new Intent("com.callara.Podcast38344.PlaylistManager.action.SAVE", null, this,
            Podcast38344_PlaylistManager.class);

        serviceIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38344_playlist.json");
        Podcast38344_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // CLEAR_TOP reuses an episode screen already on the back stack instead of stacking
        // another.
        final Intent intent = new Intent(this, Podcast38344_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist from the manager's static slot, so it is set
        // before launching; AdLoader may show an interstitial before ActivityLauncher starts it.
        Podcast38344_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Build the context menu with options for the selected item.
     *
     * @param menu The menu to build.
     * @param playlistIndex Playlist index of the selected item.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int playlistIndex) {
        // Only valid indexes get a menu; each item's ID is the playlist index so
        // onContextItemSelected knows which row it applies to.
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem audioItem;
            boolean isCurrentTrack = false;

            audioItem = playlist.getItem(playlistIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only the share item can be added, since every other
            // option depends on cache status.
            if (cacheService != null) {
                // Remote items that are not downloaded get download and streaming options; local
                // or downloaded items get the plain play controls in the else branch.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
                        !cacheService.isDownloaded(audioItem.uri)) {
                    // Do we have an option to download the file?
                    if (downloadEnabled) {
                        CacheItem.CacheState status = cacheService.getStatus(audioItem.uri);
                        // Downloading is offered only when the item is not queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = status != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // "Download and play" is not offered while
                            // the file is being streamed.
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY,
                                    playlistIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD,
                                playlistIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Do we have an option to cancel the download?
                    if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD,
                            playlistIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Do we have an option to play from the server?
                    CacheItem.CacheState streamStatus = cacheService.getStatus(audioItem.uri);
                    // Playing from the server is offered unless the item is already streaming,
                    // downloading, downloaded or playing.
                    if (streamStatus != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING) {
                        menu.add(MENU_GROUP_STREAM,
                            playlistIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as the current track only while the service holds our playlist,
                    // so another screen's playback never offers pause or stop here.
                    if (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrentTrack = playlist.isCurrentIndex(playlistIndex);
                    }
                    // isCurrentTrack can be true only when audioService was non-null above, so
                    // these service calls are reached only with a service.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE,
                            playlistIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered for the current track while playing or paused, and rewind
                    // too once the player's position is past 0.
                    if (isCurrentTrack && (audioService.isPlaying() ||
                            audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP,
                            playlistIndex, 0, R.string.audio_context_menu_stop);

                        // Check for a nonzero playback position.
                        if (audioService != null &&
                                audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND,
                                playlistIndex, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For other rows, rewind appears only when the cache has a saved position
                        // above 0.
                        if (cacheService.getPosition(audioItem.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND,
                                playlistIndex, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local or downloaded items read their state from playlist.playbackState,
                    // which updateServicePlaylist copies from the service.
                    AudioService.PlaybackState state;

                    if (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrentTrack = playlist.isCurrentIndex(playlistIndex);
                    }
                    state = playlist.playbackState;
                    // Play is offered unless this row is the current track and already playing.
                    if (!isCurrentTrack ||
                            state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY,
                            playlistIndex, 0,
                            R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause is also offered while the player is preparing, so a slow start can
                        // be interrupted.
                        if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE,
                                playlistIndex, 0,
                                R.string.audio_context_menu_pause);
                        }

                        // Stop is offered in any state but stopped.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP,
                                playlistIndex, 0,
                                R.string.audio_context_menu_stop);
                        }
                        if (audioService != null &&
                                audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND,
                                playlistIndex, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getPosition(audioItem.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND,
                                playlistIndex, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for items the cache reports as downloaded.
                    if (audioItem != null &&
                            cacheService.isDownloaded(audioItem.uri)) {
                        menu.add(MENU_GROUP_DELETE,
                            playlistIndex, 0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }
            // Sharing does not depend on the cache, so it is added for every valid row whenever
            // shareEnabled is set.
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE,
                    playlistIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics name comes from the activity's title string.
        return (getString(R.string.Podcast38344_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Get the parent activity class names, as stored in a string
     * array resource.
     *
     * @return A string array containing the class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] names;

        // The parent activity class names come from the activity_000_classes string array.
        names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: with access now granted, the stored request
        // continues to the storage permission step; otherwise it is dropped.
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            // Both stored values must be set, so a result that arrives with nothing pending does
            // nothing.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Handle various onClick events: play, pause, stop, etc.
     * 
     * @param v The View that was clicked.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        if (v == null) {
            return;
        }
        // A null view is ignored; clicks on IDs not listed fall through without any action.
        switch (v.getId()) {
        case R.id.play:
            // The "play" button starts the playlist at its current track.
            if (audioService != null) {
                // The play button hands over our playlist first, then starts at its current track,
                // or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.
                         getClass());
                // The index is the activity playlist's current index, which the prev and next
                // buttons move while nothing is playing.
                intent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:
            // While the service holds our playlist it moves the track; otherwise only the list's
            // current marker moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Not playing; just move the playlist's current track.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            // Same split as prev: the service advances when it holds our playlist; otherwise the
            // playlist moves its own marker with a MANUAL reason.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Not playing; just move the playlist's current track.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
            break;
        case R.id.indicator_repeat:
            // Each tap moves on from the playlist's mode: off, repeat-one, repeat-all, off.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Example: a playlist in ONE_TRACK switches to ALL_TRACKS and toasts
            // repeating_all_songs; with no playlist the cycle starts from OFF.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        }
    }

    /** Handle context menu selections.  The menu item ID is the playlist
     * index and the group ID selects the action.
     *
     * @param item The selected menu item.
     * @return True if we handle this menu selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;
        Intent serviceIntent;
        boolean logEvent;

        // The item ID is the playlist index set by populateContextMenu; -1 marks items this screen
        // did not create, which go to the superclass.
        index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // pendingItem must be set before showDialog, because onPrepareDialog reads it to start the
        // metadata fetch.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK);
                }
            }
            return true;
        }

        AudioItem audioItem;
        serviceIntent = null;
        logEvent = false;
        // Cases either call a bound service directly or fill serviceIntent, which is started once
        // after the switch.
        switch (groupId) {
        case MENU_GROUP_RINGTONE:
            if (ringtoneEnabled) {
                // On API 23 and up write-settings access comes first, then storage permission;
                // older devices go straight to the storage step.
                if (canWriteSettings()) {
                    ensureStoragePermission(REQUEST_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                }
            }
            break;

        case MENU_GROUP_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    ensureStoragePermission(REQUEST_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
                }
            }
            break;

        case MENU_GROUP_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    ensureStoragePermission(REQUEST_ALARM_SOUND, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
                }
            }
            break;

        case MENU_GROUP_SHARE:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String msg = buildNowPlayingText(audioItem);
                        // Falls back to the app name from the theme index when no text could be
                        // built for the item.
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to,
                                    ResourceLookup.getName(this, themeIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        case MENU_GROUP_DOWNLOAD_AND_PLAY:
            // Download this file and play it afterward.
            if (playlist == null) {
                break;
            }
            audioItem = playlist.getItem(index);
            // Only remote items that are not live streams can be downloaded; anything else is
            // silently skipped.
            if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                break;
            }

            // The pending intent is sent after the download to play the file.
            int requestCode = IdGenerator.nextId();
            PendingIntent pendingIntent = buildPlayPendingIntent(
                    this, playlist, index, audioItem.title, requestCode);
            if (pendingIntent != null) {
                // With a bound cache service the download starts through a direct call; otherwise
                // a DOWNLOAD intent with the autoplay extras is sent after the switch.
                if (cacheService != null) {
                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                    serviceIntent = new Intent(
                        "com.callara.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(),
                        AudioCacheService.class
                        );
                    serviceIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                    serviceIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // logEvent is set once a download was requested, by either route.
                logEvent = true;
            } else {
                Toast.makeText(this, R.string
                    .error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            break;

        case MENU_GROUP_DOWNLOAD:
            // Download this file.  Do not play it afterward.
            if (playlist == null) {
                break;
            }
            audioItem = playlist.getItem(index);
            if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                break;
            }
            // Same two routes as download-and-play, but with AUTOPLAY false and no PendingIntent.
            if (cacheService != null) {
                cacheService.download(audioItem.uri, false);
            } else {
                serviceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.callara.extra.AUTOPLAY", false);
            }
            break;

        case MENU_GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs a bound cache service; there is no intent fallback for it.
            if (playlist == null || cacheService == null) {
                break;
            }
            audioItem = playlist.getItem(index);
            if (audioItem == null) {
                break;
            }
            cacheService.cancelDownload(audioItem.uri);
            break;

        case MENU_GROUP_STREAM:
        case MENU_GROUP_PLAY:
            // Stream and play share one path; playTrackAt starts the player and the service
            // decides whether to stream or use a cached copy.
            playTrackAt(index);
            logEvent = true;
            break;

        case MENU_GROUP_PAUSE:
            // Pause and stop act only on the current track of our playlist; otherwise no intent is
            // built and the selection is still reported as handled.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                // We can pause the item because it's the current track.
                audioService.playerType = 2;
                audioService.setActive(true);
                serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
            }
            break;

        case MENU_GROUP_STOP:
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                // We can stop the item because it's the current track.
                audioService.playerType = 2;
                audioService.setActive(true);
                serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
            }
            break;

        case MENU_GROUP_REWIND:
            if (audioService != null && playlist != null) {
                boolean rewound = false;
                // The current track is rewound in the player and its saved position is reset; for
                // other rows only the cache's saved position is reset.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                       playlist.isCurrentIndex(index)) {
                    // Set the player's playback position to 0.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setLevel(playlist.getUri(index), 0);
                    }
                    rewound = true;
                } else if (cacheService != null) {
                    // The player isn't on this item, so reset the saved position.
                    cacheService.setLevel(playlist.getUri(index), 0);
                    rewound = true;
                }
                if (rewound) {
                    // Redraw so the rewound item's progress is shown.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case MENU_GROUP_DELETE:
            // Delete the downloaded file.
            if (playlist == null) {
                break;
            }
            audioItem = playlist.getItem(index);
            if (audioItem == null) {
                break;
            }
            // With no bound cache service a DELETE intent does the work; otherwise the bound
            // service deletes directly.
            if (cacheService == null) {
                // Without a bound cache service, ask the service to delete it.
                serviceIntent = new Intent("com.callara.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.callara.extra.FROM_URI",
                    audioItem.uri);
            } else {
                cacheService.deleteDownload(audioItem.uri);
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // At most one intent is started here, built by whichever case ran.
        if (serviceIntent != null) {
            startService(serviceIntent);
        }
        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Set up the list and restore the saved state, then load or build
     * the playlist.
     *
     * @param savedInstanceState Saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        // The superclass runs first; it presumably sets the content view, since the views are
        // looked up right after.
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38344_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; a value already set is kept.
        if (themeIndex == -1) {
            themeIndex = ResourceLookup.getId(this);
        }
        boolean queryService = false;
        // A restored open dialog or in-flight fetch sets queryService, which makes the playlist
        // load below ignore the saved copy's age.
        if (savedInstanceState != null) {
            queryService = showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match onSaveInstanceState exactly, including "LastBad7Html", or the
            // values come back null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable(
                "GettingTrackInfo");
            if (pendingItem != null) {
                queryService = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so rotating the screen does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;          // By default, we don't autoplay

        // If the manager is not already loading, an expandable playlist is loaded from its JSON
        // file and a fixed one is built from resources now; if a load is running, the activity
        // waits for its broadcast.
        if (!Podcast38344_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38344_track_types,
                    R.array.Podcast38344_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: after rotation with the info dialog open the max age is 0, forcing a
                // fresh load; otherwise a saved copy up to one day old is accepted.
                startPlaylistLoad((queryService || showingTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Must match the ID used in expandPlaylist, since isSamePlaylist compares IDs to
                // link this screen with the service's playlist.
                playlistBuilder.id = "Podcast38344/podcast_playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Podcast38344_track_files,
                        R.array.Podcast38344_track_titles,
                        R.array.Podcast38344_track_descriptions,
                        R.array.Podcast38344_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.callara.Podcast38344_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // During a running load, the flags are recomputed only on a fresh launch; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38344_track_types,
                    R.array.Podcast38344_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion resumes the refresh animation so the spinner matches the
            // manager's work.
            if (Podcast38344_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the contentAdLayout container; onDelayedAdLoad repeats this call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display;
        // The display's rotation is recorded in lastRotation.
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /** Create one of our managed dialogs.
     * 
     * @param id Internal dialog id.
     * @return The created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per ID and reused; onPrepareDialog fills them each time
        // they are shown.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
            // child views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(Podcast38344.this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear the flag so a later recreation does not reopen the
                    // dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // We know that the dialog is about to disappear.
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

        case DIALOG_GETTING_TRACK:
            ProgressDialog pd = new ProgressDialog(Podcast38344.this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);

            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the spinner cancels the fetch, clears the pending state and
                    // discards the dialog; with no task the spinner stays.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK);
                    }
                }
            });
            dialog = pd;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /** Create the action bar menu.
     * 
     * @param menu The menu to inflate.
     * @return true if successfully handled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;

        // Builds the menu, then adjusts share and refresh before handing off to the superclass's
        // three-argument variant.
        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When shown, share is pinned to the toolbar with its icon; otherwise the item is removed
        // from the menu.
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
        // The refresh item is kept for later animation and any request made before it existed is
        // replayed now; without a refresh action it is removed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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
        // A delayed ad load refills the same container used in onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped so late callbacks do not act on
        // a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Handle the options menu items.
     * 
     * @param item Selected menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean ret = true;

        // Handled cases return true; unknown items and the shuffle items go to the superclass.
        switch (item.getItemId()) {
        case R.id.preferences:
            intent = new Intent(Podcast38344.this, PodcastPreferences.class);
            startActivity(intent);
            break;
        
        case R.id.refresh:
            // The scroll position and player state are saved before the playlist is rebuilt from
            // resources.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.repeat_mode_off:
            // Repeat changes from the menu show no toast; without a playlist the item goes to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                ret = super.onOptionsItemSelected(item);
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                ret = super.onOptionsItemSelected(item);
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                ret = super.onOptionsItemSelected(item);
            }
            break;
            
        case R.id.shuffle_mode_off:
        case R.id.shuffle_mode_on:
            ret = super.onOptionsItemSelected(item);
            break;
            
        case R.id.goto_current_track:
        {
            boolean gotoTrack = false;
            int currentTrack = -1;

            // Same test as onPrepareOptionsMenu: the service must hold our playlist and there must
            // be a current track, else a toast explains.
            if (playlist != null && audioService != null) {
                gotoTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
                gotoTrack = gotoTrack && currentTrack != -1;
            }
            if (gotoTrack) {
                intent = new Intent(Podcast38344.this, Podcast38344_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentTrack);
                Podcast38344_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        }
            break;

        case R.id.share:
        {
            String msg;
            msg = "";
            // While the service has an active track its now-playing text and the item's URI are
            // shared; otherwise the playlist's current item is described.
            if (audioService != null && audioService.hasActiveTrack()) {
                String temp;
                temp = audioService.getNowPlayingText();
                // The service's no_track placeholder is not shared as if it were a title.
                if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, temp);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            // With nothing else to share, the app name from the theme index fills the sentence.
            if (msg.length() == 0) {
                msg = getString(
                    R.string.listening_to,
                    ResourceLookup.getName(
                        Podcast38344.this, themeIndex));
            }
            
            Intent shareIntent;
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
            break;
        }

        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return (ret);
    }

    /**
     * Save the current playback state when the activity is paused.
     */
    @Override
    public void onPause() {
        // The scroll position and playback state are saved each time the screen leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so fields changed since the dialog was created are shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The dialog's fields are filled only while showingTrackInfo is set and the view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleView.setText((trackTitle != null && trackTitle.length() > 0) ?
                        trackTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections shows its heading, rule and text only when its value
                // is non-empty, and hides all three otherwise so no empty heading appears.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out.
                            scrollView.post(new Runnable() {
                                ScrollView scrollView;
                                // The anonymous runnable gets its ScrollView through init, and the
                                // post makes the saved scroll position apply after layout.
                                Runnable init(ScrollView scrollView) {
                                    this.scrollView = scrollView;
                                    return this;
                                }
                                @Override
                                public void run() {
                                    scrollView.scrollTo(
                                        0, trackInfoScrollY
                                    );
                                }
                            }.init(scrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK:
            // The fetch reads pendingItem once into a final local that the callbacks capture.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams get server metadata through Downloader; everything else is read as
                // track tags below.
                if (audioItem.type.isLiveStream()) {
                    // A URL that already failed to parse is not fetched again; its info is shown
                    // with no server metadata.
                    if (isNewHtml(audioItem.uri)) {
                        // Fetch the stream's metadata in another thread.
                        Downloader task;

                        task = new Downloader(
                            new Downloader.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }
                                public void onError(String url, int errorCode) {
                                    // Remembering the failed URL lets isNewHtml skip it next time.
                                    lastBadHtml = url;
                                }
                            });
                        pendingTask = task;
                        task.execute(new String[] { audioItem.uri });
                    } else {
                        // We already know that we can't parse the HTML.
                        // Show what we can.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                    break;
                }
                // Do the work in another thread.
                TrackInfoListener trackInfoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // The fetch finished, so the pending state is cleared before the result is
                        // posted to the main thread.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK);
                                    trackTitle = audioItem.title;
                                    trackShoutcast = "";
                                    // A null result blanks artist, album and year so their dialog
                                    // sections are hidden.
                                    trackArtist = trackInfo != null ? trackInfo.artist : "";
                                    trackAlbum = trackInfo != null ? trackInfo.album : "";
                                    trackYear = trackInfo != null ? trackInfo.year : "";
                                    trackDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are read through a file descriptor; other URIs are read by
                // StreamInfoTask.
                if (audioItem.isAsset()) {
                    AssetInfoTask task;

                    task = new AssetInfoTask(trackInfoListener);
                    pendingTask = task;
                    try {
                        String fromUri = audioItem.uri;
                        // Example: playlist folder "audio" and URI "ep1.mp3" open the asset
                        // "audio/ep1.mp3"; with no folder the URI is the asset name.
                        String assetFolder = playlist != null ? playlist.folder : null;
                        String assetFilename;
                        if (assetFolder == null || "".equals(assetFolder)) {
                            assetFilename = fromUri;
                        } else {
                            assetFilename = assetFolder +
                                            "/" + fromUri;
                        }
                        AssetFileDescriptor afd;
                        // openFd throws an IOException for an asset it cannot open, and the catch
                        // then shows the item without tags.
                        afd = getAssets().openFd(assetFilename);
                        task.execute(new AssetFileDescriptor[] { afd });
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK);
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    StreamInfoTask task;

                    // Non-asset items, local or remote, are read from their URI by StreamInfoTask.
                    task = new StreamInfoTask(trackInfoListener);
                    pendingTask = task;
                    task.execute(new String [] { audioItem.uri });
                }
            } else {
                // With no pending item, as after a restore without one, the spinner is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // The go-to-current-track item is shown only when the service holds our playlist and it
        // has a current index.
        menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enabled = playlist != null && audioService != null;
            if (enabled) {
                enabled = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                enabled = enabled && (currentTrack != -1);
            }
            menuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A permission request was denied or granted.
     *
     * @param requestCode the request code specified in ActivityCompat.requestPermissions.
     * @param permissions as specified in ActivityCompat.requestPermissions.
     * @param grantResults the grant results for the permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // An empty grantResults means the request was cancelled, so nothing is set; in every case
        // the stored request is cleared at the end.
        switch (requestCode) {
        case REQUEST_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFICATION_SOUND:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_ALARM_SOUND:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning, an expandable playlist is refreshed: rebuilt from resources if it was last
        // expanded, or reloaded if saved, accepting a copy up to one day old.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast38344_PlaylistManager.readStatus(
                this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
     * Note that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change; onPause clears the flag again.
        configChanging = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate with the same name.
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running, so its presence on restore
        // means the fetch was interrupted.
        if (pendingItem != null) {
            outState.putParcelable(
                "GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog, so reopening it returns to the same
        // spot.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /** Bind to the audio and cache services and register the broadcast
     * receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // playerType is refreshed from the preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding alone creates the audio service through BIND_AUTO_CREATE; bindRequested blocks a
        // second bind until onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent serviceIntent = new Intent("com.callara.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            final Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Already bound: the same file selection as onServiceConnected runs again.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38344_cache.dat");
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // clears it, so a start never registers one twice.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(
                    cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                    audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.callara.Podcast38344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast38344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38344.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistReceiver, filter);
            }
        }
    }

    /**
     * When we stop our activity, unbind from the services and unregister
     * broadcast receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Podcast38344_PlaylistManager.isSaving(
                Podcast38344.this)) {
                savePlaylist();
            }
        }
        // Cancelling lets the sync loop end early, and its result is discarded.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The adapter drops its cache reference before the service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)
            recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        // Must run before cacheService is set to null below, since it is given the current
        // reference.
        AudioCacheService.saveCache(Podcast38344.this, cacheService);
        // cacheStarted is reset too, so onStart both starts and binds the cache again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        // All four local receivers are unregistered, so no broadcasts reach this screen while it
        // is stopped.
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
        // View references are cleared and the refresh spinner stopped; the next start looks the
        // views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /** Remember the toolbar color once it is known.
    *
    * @param color The toolbar color, or -1.
    * @param vibrantDarkColor The color for the status bar.
    */
    @Override
    protected void onToolbarSwatchReady(int color, int vibrantDarkColor) {
        // A color of -1 means none was found, and the previous value is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the superclass to set this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the results of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            // Routes the manager's broadcasts by action name; any other action is ignored.
            action = intent.getAction();
            if ("com.callara.Podcast38344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                handlePlaylistLoaded(context, intent);
            } else if ("com.callara.Podcast38344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals
                    (action)) {
                handlePlaylistNotLoaded(context, intent);
            } else if ("com.callara.Podcast38344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals
                    (action)) {
                handlePlaylistExpanded(context, intent);
            } else if ("com.callara.Podcast38344.PlaylistManager.broadcast.ERROR".equals(action)) {
                handleError(context, intent);
            }
        }

        private void handleError(Context context, final Intent intent) {
            String statusStr;
            // The status arrives as an enum name; valueOf throws IllegalArgumentException for a
            // name that is not a PlaylistStatus constant.
            statusStr = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
                // Only a failed expansion needs handling here: it stops the refresh spinner that
                // expandPlaylist started.
                PlaylistStatus status = PlaylistStatus.valueOf
                        (statusStr);
                switch (status) {
                case ERROR_EXPANDING:
                    stopRefreshAnimation();
                    break;
                default:
                    break;
                }
            }
        }

        /** Whether the audio service plays (or has no) playlist with our playlist's ID. */
        private boolean serviceUsesPlaylist() {
            // True with no service, with a service that has no playlist, or with one whose
            // playlist has our ID; false only when the service holds a playlist with another ID.
            return !(audioService == null ||
                (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)));
        }

        private void handlePlaylistLoaded(Context context, Intent intent) {
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            final Playlist loadedPlaylist;

            // Computed before the playlist field is replaced, so it compares the service with the
            // previous playlist.
            samePlaylist = serviceUsesPlaylist();
            repeatMode = getDefaultRepeatMode();
            shuffleMode = getPlayOrder();

            loadedPlaylist = Podcast38344_PlaylistManager
                .getCurrentPlaylist();
            // A null current playlist leaves the screen unchanged.
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                // Repeat and shuffle are reset to defaults on every load, replacing whatever the
                // file held.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // The service is updated before the adapter, so the current index chosen there is
                // the one the list shows.
                updateServicePlaylist(playlist);
                refreshAdapter();
                // Saving right away writes the reset repeat and shuffle modes back to the file.
                savePlaylist();
                // When the service used our old playlist it gets the new object, so both keep
                // sharing one instance.
                if (samePlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
            }
        }

        private void handlePlaylistNotLoaded(Context context, Intent intent) {
            expandPlaylist();
        }

        private void handlePlaylistExpanded(Context context, Intent intent) {
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            final Playlist loadedPlaylist;

            // Same steps as a load, without saving, since the expansion request already asked the
            // manager to save.
            samePlaylist = serviceUsesPlaylist();
            repeatMode = getDefaultRepeatMode();
            shuffleMode = getPlayOrder();
            loadedPlaylist = Podcast38344_PlaylistManager
                    .getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                updateServicePlaylist(playlist);
                refreshAdapter();
                if (samePlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
            }
            // The spinner stops even when no playlist was delivered.
            stopRefreshAnimation();
        }
    }

    /**
     * Receives the broadcasts of the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            // Routes cache broadcasts by action name; DOWNLOADED and ALREADY_IN_CACHE share one
            // handler, and any other action is ignored.
            action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                handleStatusChange(context, intent);
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                handleDownloaded(context, intent);
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                handleDeleted(context, intent);
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                handleCacheLoaded(context, intent);
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                handleError(context, intent);
            }
        }

        private void handleStatusChange(Context context, Intent intent) {
            // We can't tell which items changed, so redraw everything.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        private void handleDownloaded(Context context, Intent intent) {
            String fromUri;

            fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                playlist.indexOfUri(fromUri);
            }
        }

        private void handleDeleted(Context context, Intent intent) {
            String fromUri;

            fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            // The toast appears only for files that belong to this screen's playlist.
            if (fromUri != null && fromUri.length() > 0 && playlist != null &&
                playlist.indexOfUri(fromUri) != -1) {
                Toast.makeText(Podcast38344.this, R.string
                        .downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
        }

        private void handleCacheLoaded(Context context, Intent intent) {
            String filename;

            filename = intent.getStringExtra("com.callara.extra.FILENAME");
            // Only the two cache files this screen uses trigger a resync and redraw; broadcasts
            // for other files are ignored.
            if (filename != null && (filename.equals("audio_cache.dat") ||
                    filename.equals("Podcast38344_cache.dat"))) {
                startCacheSync();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        private void handleError(Context context, Intent intent) {
            String error;

            error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
            // The error message is shown as a long toast; a null or empty one is ignored.
            if (error != null && error.length() > 0) {
                Toast.makeText(Podcast38344.this, error,
                               Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives the broadcasts of the audio service while it plays our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            // Broadcasts are ignored while the service is not on our playlist, so another screen's
            // playback does not redraw this list.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                handleStateChanged(context, intent);
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                handlePositionChanged(context, intent);
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                handleError(context, intent);
            }
        }

        private void handleStateChanged(Context context, Intent intent) {
            intent.getStringExtra("com.callara.extra.STATE");
            intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
            // Any state change redraws every row, because the broadcast is not used to find the
            // affected row.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        private void handlePositionChanged(Context context, Intent intent) {
            if (seekBar != null) {
                int seekPosition;

                // A broadcast without a position moves the bar and label to 0.
                seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
            }
        }

        private void handleError(Context context, Intent intent) {
            String errorText;

            errorText = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
            // Player errors replace the title line through setStatusText, so they are kept in
            // instance state.
            if (errorText != null) {
                setStatusText(errorText);
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the
     * files on the external storage and with the player's state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected Object doInBackground(Object... parms) {
            int index;
            boolean changed = false;
            // The activity's fields are copied once so the loop uses one consistent set even if
            // onStop clears them meanwhile.
            final Playlist playlist = Podcast38344.this.playlist;
            final AudioCacheService cacheService = Podcast38344.this.cacheService;
            final AudioService audioService = Podcast38344.this.audioService;

            // Without a playlist or cache service there is nothing to reconcile, and false skips
            // the redraw.
            if (playlist == null || cacheService == null) {
                return changed;
            }

            // Storage availability and download permission are read once per run, not per item.
            boolean externalMounted = StorageUtils.isExternalStorageAvailable();
            boolean doDownloads = StorageUtils.isDownloadAllowed();

            if (audioService != null) {
                // Figure out the current song.
                final boolean playing = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                // When the service is on another playlist, the current item is AudioItem.empty(),
                // and the later isCurrent tests are also guarded by playing.
                final AudioItem currentAudioItem = playing ? audioService.getCurrentItem() :
                        AudioItem.empty();

                final int count = playlist.size();
                // isCancelled is checked before each item, so a cancel from onStop ends the loop
                // early.
                for (index = 0; index < count && !isCancelled(); ++index) {
                    AudioItem audioItem;

                    audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        continue;
                    }
                    final String key = audioItem.uri;
                    final boolean isCurrent = audioItem.isSameAs(currentAudioItem);

                    if (cacheService.containsEntry(key)) {
                        final CacheItem item = cacheService.getItem(key);

                        // The downloaded flag and the DOWNLOADED state are kept consistent with
                        // storage: a set flag with no file is cleared, and a DOWNLOADED state sets
                        // the flag if the file exists or falls back to NONE.
                        if (item.downloaded) {
                            if (!(externalMounted && cachedFileExists(cacheService, item.fileName))) {
                                // The preloaded file is missing or unreadable.
                                cacheService.setFlag(key, false);
                                changed = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            if (externalMounted && cachedFileExists(cacheService, item.fileName)) {
                                cacheService.setFlag(key, true);
                            } else {
                                cacheService.setStatus(key,
                                        CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        // The state is read from the item fetched before the updates above, so a
                        // change made there is not seen by these tests.
                        CacheItem.CacheState status = item.state;
                        if (doDownloads &&
                            status == CacheItem.CacheState.QUEUED) {
                            // Resume queued downloads.
                            if (audioItem.isRemote() && !audioItem.type
                                .isLiveStream()) {
                                cacheService.download(audioItem.uri,
                                        false);
                            }
                        } else if ((status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING) &&
                                (!playing || !isCurrent)) {
                            // The item was playing before, and isn't now.
                            cacheService.setStatus(key,
                                    CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current track's cache state follows the player: streaming, playing or
                    // paused; a stopped player changes nothing.
                    if (playing && isCurrent) {
                        // Mirror the player's state for the current track.
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheService.setStatus(key,
                                        CacheItem.CacheState.STREAMING);
                            } else {
                                cacheService.setStatus(key,
                                        CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (audioService.isPaused()) {
                            cacheService.setStatus(key,
                                    CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service only file consistency is checked, and playing states are left
                // as they are.
                final int count = playlist.size();
                for (index = 0; index < count && !isCancelled(); ++index) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        continue;
                    }
                    String key = audioItem.uri;
                    if (cacheService.containsEntry(key)) {
                        final CacheItem item = cacheService.getItem(key);

                        // A downloaded item whose file exists needs no change and is skipped
                        // before the change flag is set.
                        if (item.downloaded) {
                            if (externalMounted && cachedFileExists(cacheService, item.fileName)) {
                                continue;
                            }
                            // The preloaded file is missing or unreadable.
                            cacheService.setFlag(key, false);
                        } else {
                            // Items that are neither flagged nor in the DOWNLOADED state need no
                            // change.
                            if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (externalMounted && cachedFileExists(cacheService, item.fileName)) {
                                cacheService.setFlag(key, true);
                            } else {
                                cacheService.setStatus(key,
                                        CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            // The Boolean result decides in onPostExecute whether the list is redrawn.
            return changed;
        }

        /**
         * Nothing to clean up on cancel; AsyncTask does not call onPostExecute for a cancelled
         * task.
         */
        @Override
        protected void onCancelled() {
        }

        // This runs on the UI thread, so it can update the user interface.
        @Override
        protected void onPostExecute(Object resultOb) {
            Boolean changed;

            // The autoboxed result from doInBackground is always a Boolean, so the cast holds.
            changed = (Boolean) resultOb;
            // The list is redrawn only for a finished, uncancelled run that changed something and
            // while the view exists.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
