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
 * The activity passes itself to PlaylistAdapter as the view-click, episode-click and context-menu
 * listener, so row taps end in onClick, onEpisodeClick and populateContextMenu, and menu choices
 * return through onContextItemSelected.
 */
public class Podcast38342 extends AndromoActivity implements View.OnClickListener,
                                                             PlaylistAdapter.EpisodeClickListener,
                                                             PlaylistAdapter.ContextMenuListener
{
    // Download options in the context menu
    private static boolean offlineEnabled;

    // Parent activity reachable check
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not yet set; onCreate then fills it from ResourceLookup.getId, and both share paths
     * pass it to ResourceLookup.getName to build fallback share text.
     */
    int themeColor = -1;
    /**
     * Last status or player error text written into the title view; it is saved under "StatusText"
     * and reapplied in onCreate so an error message survives rotation.
     */
    private String statusText;

    /**
     * Also decides whether onStop saves the playlist and whether onRestart reloads or re-expands
     * it; saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;     // true if this playlist can be expanded from a master list

    // Permissions
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType this remembers which sound is being set for which track
     * while permission screens are shown. -1 in both means nothing is pending. The type is 1 for
     * ringtone, 2 for notification and 3 for alarm, and it doubles as the runtime-permission
     * request code, so onRequestPermissionsResult can map it back to a RingtoneManager type.
     */
    private int pendingPermissionTrack = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Toast used to report repeat mode changes
    private Toast repeatToast = null;

    // Cache and cache service
    private AudioCacheService cacheService;
    /**
     * Latest sync task; startCacheSync replaces it on each call and onStop cancels it so no
     * background pass keeps using a service that is about to be unbound.
     */
    private CacheSyncTask cacheTask;
    private CacheSnapshot cacheListener;

    // Playlist
    private Playlist playlist;              // the playlist we're browsing

    // Player
    private AudioService audioService;      // reference to the audio player service

    // Views
    protected RecyclerView recyclerView;
    /**
     * Reads the first fully visible row for savePlaybackState and scrolls back to the saved
     * "listIndex" in restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily by setStatusTextPlaceholder; playTrack and onStop null it so the next
     * status update finds the view again.
     */
    private TextView trackTitleView;        // set to null when service is unbound
    /**
     * Looked up lazily by showCurrentTime; the blink timer toggles its visibility only once it is
     * non-null.
     */
    private TextView currentTimeView;
    /**
     * progressUpdater and the POSITION_CHANGED broadcast touch the seek bar only while this is
     * non-null, so position updates are silently skipped without it.
     */
    private SeekBar seekBar;                // set to null when service is unbound
    /**
     * Visibility the blink runnable applies on its next run; each run flips it, so successive runs
     * alternate between visible and invisible.
     */
    private boolean timeVisible = false;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is null while unregistered; onStart creates and registers only the null ones
     * so a repeated onStart never registers twice, and onStop unregisters and nulls all four.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Track info dialog
    private View trackInfoView;             // custom view for track info dialog
    /**
     * True while the info dialog (id 2) is on screen; the OK button and cancel clear it, and it is
     * saved so onCreate and onSaveInstanceState know to restore and capture the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view; onSaveInstanceState captures it,
     * onPrepareDialog reapplies it, and each newly fetched track resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by updateTrackInfoFields or the TrackInfoListener and rendered by
     * onPrepareDialog; a null or empty value hides that section of the dialog, and all of them are
     * saved in instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;          // shoutcast info, if any
    String trackInfoDescription;        // description, if any

    // For displaying track info while information is being collected
    AudioItem pendingTrack;
    /**
     * Fetch currently running for the progress dialog; cancelling that dialog or destroying the
     * activity cancels it. pendingTrack is the item being fetched and, when saved non-null, makes
     * onCreate treat a dialog as shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose info download reported an error; isNewBadHtml compares
     * against it so that stream is not fetched again. It is declared volatile so a write made on
     * one thread is seen by reads on another, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // State
    private int lastSeekPosition = -536870913;
    private int lastPlayPosition = -536870913;
    /**
     * onCreate resets it to false; onServiceConnected and bindAdapter consume it by playing track
     * 0, and only when no autoPlayTrack is set.
     */
    private boolean startPlayPending;       // play a track when service is connected
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean configChanging;         // true when config is changing

    // Menu
    private MenuItem refreshItem;           // refresh playlist
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True means a spinner was requested while the refresh item did not exist yet;
     * onCreateOptionsMenu sees it and starts the spinner once the item is available.
     */
    private boolean progressRunning;

    // Handler
    private final Handler handler = new Handler();

    // Binding state
    private boolean serviceBinding = false;
    /**
     * serviceBinding turns true when bindService is called, and serviceBound turns true in
     * onServiceConnected; onStart checks both so a bind that is still in flight is not issued a
     * second time.
     */
    private boolean serviceBound = false;
    /**
     * The same pair of flags for the cache service, reset together in onStop after unbinding.
     */
    private boolean cacheBinding;
    private boolean cacheBound;

    // Capabilities
    private boolean canSetRingtone = false;          // true if ringtones can be set by this app
    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; while a flag
     * is false its sound type is never set.
     */
    private boolean canSetNotification = false;      // true if notifications can be set by this app
    private boolean canSetAlarm = false;             // true if alarms can be set by this app
    /**
     * Gates the share entry (group 4) in populateContextMenu and the matching share action in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;    // true if sharing tracks is allowed

    // UI element visibility
    private boolean showShareAction = true;

    // Display rotation when the activity was created
    private int lastRotation = -1;

    // Auto-play track index
    private int autoPlayTrack = -1;

    /** Toolbar color */
    private int toolbarColor;

    /** Returns PendingIntent for starting playback. */
    static PendingIntent buildPendingPlayIntent(Context from, Playlist playlist, int trackIndex,
                                                String title, int requestCode)
    {
        // A PendingIntent that matches an existing one (equal intent, ignoring extras, and the
        // same request code) is returned with its old extras when flags are 0, so callers pass a
        // fresh request code, as the download-and-play action does with IdGenerator.nextId, to
        // keep the track index of this call.
        Intent playIntent = buildPlayIntent(from, playlist, trackIndex, title);
        return PendingIntent.getService(from, requestCode, playIntent, 0);
    }

    /** Returns Intent for starting playback. */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String title)
    {
        // The explicit component makes this reach AudioService directly. Player type 2 is the same
        // value the activity writes into audioService.playerType everywhere, the playlist id is
        // added only for a non-null playlist, and the title only when it is non-empty.
        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            playIntent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        // Carries the manager's prefix so the receiving service can tell which playlist manager
        // owns this playlist.
        playIntent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38342_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty())
            playIntent.putExtra("com.callara.extra.TITLE", title);

        // Get an intent to load the playlist
        Intent loadPlaylistIntent = Podcast38342_PlaylistManager.buildLoadIntent(context, "Podcast38342_playlist.json");
        // The load PendingIntent for Podcast38342_playlist.json travels inside the play intent,
        // giving the service its own way to load the playlist file; a fresh id keeps it from
        // matching earlier load PendingIntents.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(),
                                                                   loadPlaylistIntent, 0);
        playIntent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return playIntent;
    }

    // Build a description for the selected item for sharing
    private String describeTrack(AudioItem item)
    {
        // Builds "title (artist, album, date) uri" and wraps it in the listening_to string. For
        // example, title "Ep 1", artist "Ann", album "Show" and no year with uri "u" give "Ep 1
        // (Ann, Show) u", and album alone gives "Ep 1 (Show) u". An item with an empty title
        // contributes only its uri, and a null item contributes "", which is still formatted into
        // listening_to.
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part is added only when at least one of artist, album or year
                // is present; a year is parsed with DateParser and printed as an abbreviated
                // locale date.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                        {
                            // When there is an artist the date follows after a comma, whether or
                            // not an album came between them.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    // year but no album or artist
                    else if (hasYear)
                    {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // A single space separates the title block from the uri.
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else
            {
                // artist, album, year omitted
                final String path = item.uri;
                // With no title, only a non-empty uri is used, so artist, album and year never
                // appear on their own.
                if (path != null && path.length() > 0)
                    description = item.uri;
            }
        }

        // The description is inserted into the listening_to format string, so callers receive the
        // formatted sentence.
        return getString(R.string.listening_to, description);
    }

    // Build and show the track info dialog
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clearing the pending references first means onSaveInstanceState no longer records a
        // fetch in progress, so a rotation after this point restores the info dialog rather than
        // the progress dialog.
        pendingTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            // Posted through the handler, which the activity created on the main thread, so the
            // dialog work runs there whatever thread delivered the stream info. Dialog 3 is
            // removed before dialog 2 is shown, so the progress and info dialogs never overlap.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    updateTrackInfoFields(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Set the repeat mode in the player, the playlist and the preferences
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode is applied in three places so the running player, the list shown here and the
        // next launch all agree; the player and playlist are updated only when present.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Stored as the enum name under "REPEAT_MODE" in the "com.callara.SoundBoardActivity"
        // preferences; commit writes synchronously.
        SharedPreferences preferences = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Report the new mode, if a message was given
        if (message != null && message.length() > 0)
        {
            // One toast is reused so rapid taps on the repeat indicator replace its text instead
            // of queueing several toasts; the options-menu paths pass a null message and show
            // nothing.
            if (repeatToast == null)
                repeatToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (repeatToast != null)
            {
                repeatToast.setText(message);
                repeatToast.show();
            }
        }
    }

    // Update the track information dialog settings
    private void updateTrackInfoFields(AudioItem item, StreamInfo info)
    {
        // StreamInfo.empty() is compared by reference, so only real stream info takes this branch.
        // The song title is appended after a blank line, and five status lines (online state,
        // current and unique listeners, peak, maximum, bitrate) fill the stream section.
        if (info != null && info != StreamInfo.empty())
        {
            final String separator = System.getProperty("line.separator");
            // With song "S" and item title "T" the title becomes T, two line separators, then S;
            // an empty song title leaves just T.
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            // A status of 0 selects the offline text, and any other value the online text.
            String onlineText = getString(info.status != 0 ? R.string.metadata_status_online
                                                           : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate,
                    info.bitrate);
            trackInfoShoutcast = onlineText + separator +
                                 currentListeners + separator +
                                 peakListeners + separator +
                                 maxListeners + separator +
                                 bitrate;
        }
        else
        {
            // Without stream info the stream section is set to "", which onPrepareDialog treats as
            // hidden.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared on this path, so their dialog sections are
        // hidden for anything shown through showTrackInfo.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Shows a permission choice dialog
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers back-press and outside-touch dismissal, which do not reach the
        // click listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /** Request permission to write system settings, then set the track as a sound. */
    private void requestWriteSettingsThenSetSound(int type, int track)
    {
        // Save the type and track for later, if needed
        pendingPermissionType = type;
        // The pending values are stored before the dialog so onActivityResult (request 50) can
        // continue with the storage step once the user returns from the settings screen.
        pendingPermissionTrack = track;

        // Request the system settings write permission
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener()
                         {
                             @Override
                             public void onClick(DialogInterface dialog, int which)
                             {
                                 // Positive opens the system write-settings screen for this
                                 // package and waits for onActivityResult; negative clears the
                                 // pending request.
                                 switch (which)
                                 {
                                     case DialogInterface.BUTTON_POSITIVE:
                                     {
                                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         // The package uri sends the user straight to this app's
                                         // entry rather than to the full list of apps.
                                         intent.setData(Uri.parse("package:com.callara"));
                                         startActivityForResult(intent, 50);
                                         break;
                                     }

                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                         pendingPermissionType = -1;
                                         pendingPermissionTrack = -1;
                                         break;
                                 }
                             }
                         },
                         new DialogInterface.OnCancelListener()
                         {
                             @Override
                             public void onCancel(DialogInterface dialog)
                             {
                                 // Dismissing the dialog without a button abandons the request,
                                 // just as the negative button does.
                                 pendingPermissionType = -1;
                                 pendingPermissionTrack = -1;
                             }
                         });
    }

    /** Request permission to write to external storage if needed. */
    private void requestStorageThenSetSound(int type, int track)
    {
        // Save the type and track for later, if needed
        pendingPermissionType = type;
        // Follows one of three paths. If permission is missing and a rationale is due, a dialog
        // explains it before requesting. If permission is missing and no rationale is due, the
        // request goes out immediately with the type as its request code, so
        // onRequestPermissionsResult (cases 1 to 3) finishes the job and pendingPermissionTrack
        // stays set until then. If permission is granted, the sound is set at once.
        pendingPermissionTrack = track;

        // Request write to external storage, if needed
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale case returns after showing its dialog; the request itself is made only
            // if the user accepts.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show rationale and request permission
                showChoiceDialog(getString(R.string.file_save_permission_request),
                                 new DialogInterface.OnClickListener()
                                 {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which)
                                     {
                                         switch (which)
                                         {
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 // Uses the stored pendingPermissionType rather than
                                                 // the type argument, because the request is made
                                                 // later from the dialog callback.
                                                 ActivityCompat.requestPermissions(Podcast38342.this,
                                                                                   new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                   pendingPermissionType);
                                                 break;

                                             case DialogInterface.BUTTON_NEGATIVE:
                                             default:
                                                 pendingPermissionType = -1;
                                                 pendingPermissionTrack = -1;
                                                 break;
                                         }
                                     }
                                 },
                                 new DialogInterface.OnCancelListener()
                                 {
                                     @Override
                                     public void onCancel(DialogInterface dialog)
                                     {
                                         pendingPermissionType = -1;
                                         pendingPermissionTrack = -1;
                                     }
                                 });
                return;
            }

            // Request permission
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission is granted; write the track as a sound
        switch (type)
        {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
            // nothing but still clears the pending state below.
            case 1: setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setTrackAsSound(track, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }

        // Cleared only on this granted path; the permission-request paths leave the values for the
        // result callbacks.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    // Load the playlist from persistent storage
    private void loadPlaylist(long maxAgeMillis)
    {
        // Start a service to load the playlist asynchronously
        Intent loadIntent = new Intent("com.callara.Podcast38342.PlaylistManager.action.LOAD", null,
                                                this, Podcast38342_PlaylistManager.class);
        // The manager service reads the playlist from this file and reports PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, where NOT_LOADED falls back to
        // expandPlaylist.
        loadIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38342_playlist.json");
        loadIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // onCreate passes 86400000 ms (24 × 3600 × 1000, one day) normally and 0 when a dialog is
        // being restored; onRestart passes one day.
        startService(loadIntent);
    }

    /** Performs the player UI setup when the player is connected. */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs on the main thread once bindService succeeds, and is where deferred auto-play
        // finally starts if the playlist was ready earlier.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference the service holds to itself; it can yield null, which
            // is why later steps check audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update the playlist in the player if the player doesn't have the
            // playlist already or if it is a different one
            if (playlist != null && audioService != null)
            {
                // Three cases follow. If the player holds a non-empty list that is the same
                // playlist, its instance is adopted so rows show its current index and state. If
                // it holds a different non-empty list, that list is left in place. If it holds
                // nothing, this activity's list is handed over.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0)
                {
                    // Keep the player playlist if it matches the current playlist
                    if (playlist.isSamePlaylist(audioPlaylist))
                    {
                        // Select the player playlist
                        playlist = audioPlaylist;
                        // Marks the player as the podcast type and active for this screen, the
                        // same pair set on every path that hands the player a list.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Replace the adapter's playlist with the player playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter can still be null if the playlist arrived before the view
                        // was bound; in that case bindAdapter later uses the adopted list.
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }
                else
                {
                    // Set the playlist in the audio player
                    audioService.setPlaylist(playlist);
                    // Only the empty-player case installs this list; the case where the player
                    // already holds a different list leaves it untouched here.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Start the cache sync task to set the cache item properties
                startCacheSync();

                // Play the auto-play track if set, otherwise the first track if a play is pending
                if (autoPlayTrack >= 0)
                {
                    // An auto-play index from the launching intent wins over a pending play, which
                    // always starts at track 0; both markers are cleared so bindAdapter does not
                    // start the track a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                }
                else if (startPlayPending)
                {
                    playTrack(0);
                    startPlayPending = false;
                }
            }

            // Regenerate options menu
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Called by the system only if the service's process goes away; only the bound flag is
            // cleared here.
            serviceBound = false;
        }
    };

    /** Performs the cache UI setup when the cache service is connected. */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The file pair set here matches the one onStart sets when the service is already
            // bound, so the same cache data is in use whichever path runs; a LOADED broadcast for
            // either file later triggers a resync.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38342_cache.dat");

            // Set playing status before checking cache status
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            // Update the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Giving the adapter the service lets each row show its download and playing state.
            if (adapter != null)
                adapter.setCacheService(cacheService);
            // Syncs right away so rows reflect the files actually on disk rather than stale cache
            // entries.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The adapter's cache reference is dropped below as well, so rows stop reading a
            // service that is no longer bound.
            cacheBound = false;
            cacheListener = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService((CacheSnapshot) null);
        }
    };

    // Status-related functions
    private void setStatusTextPlaceholder(String status)
    {
        // The text is kept in statusText for onSaveInstanceState even when the title view is
        // missing from the layout.
        statusText = status;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    // Show the currently playing time
    private void showCurrentTime(String text)
    {
        // The view is found once and cached; if the layout has no such view the call does nothing.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    // Save the list position and playback state
    private void savePlaybackState()
    {
        // Stores the first fully visible row under "listIndex" in the activity's own preferences;
        // RecyclerView.NO_POSITION, for example an empty list, is stored as 0. The playback state
        // name and current index are added only when a playlist exists, and onPause and the
        // refresh action both call this.
        if (layoutManager != null)
        {
            // Get current position in list
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            // Save it to the preferences
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Check if the player is playing the current playlist
    private boolean isPlayingThisPlaylist()
    {
        // isSamePlaylist decides playlist identity, not object identity; prev and next use this to
        // choose between commanding the player and moving the local cursor, and
        // AudioServiceReceiver uses it to ignore other playlists' broadcasts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Determine if the app can write to system settings
    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings permission was granted at install time, so only
        // Marshmallow and later ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Starts the cache synchronization task.
     */
    private void startCacheSync()
    {
        // An AsyncTask instance can run only once, so each sync creates a new one; with the
        // default serial executor on current Android versions, successive syncs run one after
        // another instead of overlapping.
        cacheTask = new CacheSyncTask();
        if (cacheTask != null)
            cacheTask.execute(new Void[0]);
    }


    /**
     * Returns true if the device has telephony hardware, false if it is a tablet,
     * WiFi-only device, or other device with no telephony hardware.
     * @return true if the device has telephony capability
     */
    private boolean hasTelephony()
    {
        // A phone type of PHONE_TYPE_NONE counts as no telephony, and setTrackAsSound refuses the
        // ringtone type in that case while still allowing notification and alarm sounds.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Devices without telephony may return null or with a phone type of PHONE_TYPE_NONE
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Check if storage is mounted
    private static boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so a read-only mount (MEDIA_MOUNTED_READ_ONLY) is treated as
        // no external storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Start and stop progress spinner
    private void startRefreshProgress()
    {
        // Expanding the refresh item's action view is how the spinner is shown.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        // The flag ends up true only when the item did not exist yet. For example, onCreate calls
        // this before the menu is built, so refreshItem is null and the flag is set;
        // onCreateOptionsMenu then finds the item, sees the flag and calls this again, which
        // expands the spinner and clears the flag.
        progressRunning = refreshItem == null;
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // Always clears the deferred flag, so a spinner requested before the menu existed is never
        // started afterwards.
        progressRunning = false;
    }

    // Save the playlist to persistent storage
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.callara.Podcast38342.PlaylistManager.action.SAVE", null,
                                              this, Podcast38342_PlaylistManager.class);
        saveIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38342_playlist.json");
        // The save request carries only the file name, so the playlist itself reaches the manager
        // through its shared slot, and it must be set before the service is started.
        Podcast38342_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    static private String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    // Expand the playlist. This starts a service that gets the playlist
    // items from resources and updates the playlist manager with them.
    private void expandPlaylist()
    {
        // Starts with an empty shell carrying the same id string as the resource-built list in
        // onCreate, plus source, modes and episode class. The manager's EXPAND action then fills
        // it from the four resource arrays, saves it to the JSON file, and reports
        // PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which stop the spinner.
        Intent expandIntent = new Intent("com.callara.Podcast38342.PlaylistManager.action.EXPAND", null,
                                              getApplicationContext(),
                                              Podcast38342_PlaylistManager.class);

        // Build a playlist and set it in the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38342/podcast_playlist_39";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38342_Episode";
        Podcast38342_PlaylistManager.setPlaylist(builder.build());

        // The four arrays are read in parallel by the manager, so the files, titles, descriptions
        // and types entries must line up by index.
        expandIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38342_track_files);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38342_track_titles);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38342_track_descriptions);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38342_track_types);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38342_playlist.json");
        // Saving right after expansion is why the EXPANDED handler does not call savePlaylist
        // itself.
        expandIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner runs until PlaylistManagerReceiver sees the expanded or error broadcast, or
        // until onStop.
        startRefreshProgress();
    }

    // Bind the recycler view, set the adapter and restore the scroll position.
    // Also auto-start audio playing if indicated
    private void bindAdapter()
    {
        // The recycler view is assigned in onCreate before any call here; the null check covers
        // calls that arrive before that.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with the activity as all three listeners; later calls
        // keep the adapter and swap in the new playlist, plus the cache service when bound.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                                                        R.layout.podcast_list_row_podcast38342));
        }
        else
        {
            // Adapter is already present - replace the playlist in case it has been updated
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null)
                    playlistAdapter.setCacheService(cacheService);
            }
        }

        // Scrolls to the row saved by savePlaybackState, so a reload or re-expansion does not jump
        // the list to the top.
        restoreScrollPosition();

        // Start the player if it is waiting for a playlist
        if (playlist != null && audioService != null)
        {
            // Auto-play needs both the playlist and the player; if the service is not bound yet,
            // autoPlayTrack and startPlayPending stay set for onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The track starts only when the player is stopped, or paused on a different
                // playlist, so coming back to this screen never interrupts other playback or
                // restarts a paused track of this list. autoPlayTrack is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending play there is nothing to start, and the return also skips
                // clearing the flag below.
                if (!startPlayPending)
                    return;

                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
                    playTrack(0);
            }

            // Cleared once the decision has been made, whether or not a track was started.
            startPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    // Reset the scroll position in the list, if needed
    private void restoreScrollPosition()
    {
        // "listIndex" defaults to 0, the top of the list, when nothing was saved yet.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * A null or empty cache file name counts as not cached without asking the service; otherwise
     * the service maps the name to a path and the file is checked on disk.
     */
    private boolean isCachedFile(AudioCacheService service, String path)
    {
        return service != null && path != null && path.length() > 0 &&
                new File(service.getFilePath(path)).exists();
    }

    // Apply a new playlist to the audio service, keeping the current track when possible
    private void applyPlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded or expanded list to the player while keeping its place. Playback
        // state is copied only when the player already holds a list, and the new list is then
        // always installed, except when the player holds a list that differs from this activity's
        // and belongs to another playlist; in that case the method returns and the player keeps
        // playing its own list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the player's list equals the activity's current one, the index recovery
                // below is skipped and only the playback state is carried over.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    // A player list that is a different playlist is left alone, so loading this
                    // podcast never replaces another playlist mid-playback.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The player's own index is trusted only if the item at that index is the item
                    // actually playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Otherwise the playing item is looked up in the new list, first by
                            // item and then by uri. For example, if the player's index 4 no longer
                            // holds the playing episode and that episode sits at 6 in the new
                            // list, index becomes 6.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the player's state keeps the rows' play, pause and stop indicators
                // correct after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Background task that synchronizes the cache item states with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        /**
         * Runs on a background thread, as AsyncTask's doInBackground does, and returns a Boolean
         * telling onPostExecute whether any cache entry changed. With a bound player it reconciles
         * both the downloaded flags and the playing states; without one it reconciles only the
         * downloaded flags.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The playlist field is read into a local at the start, so the loops below see one
            // list even if the main thread replaces the field while this runs in the background.
            Playlist currentPlaylist = playlist;
            // The services are read into locals too, because onStop nulls cacheService on the main
            // thread while this may still be running.
            AudioCacheService cacheService = Podcast38342.this.cacheService;
            AudioService audioService = Podcast38342.this.audioService;
            boolean dataSetChanged = false;
            if (currentPlaylist != null && cacheService != null)
            {
                // canUseWifi is true when external storage is available and decides whether a file
                // on disk counts as cached; canUse3g is whether downloading is allowed and decides
                // whether queued downloads are started.
                boolean canUseWifi = StorageUtils.isExternalStorageAvailable();
                boolean canUse3g = StorageUtils.isDownloadAllowed();
                CacheItem currentCacheItem;
                if (audioService != null)
                {
                    // When the player is on another playlist, the current item is
                    // AudioItem.empty(), and the matchingPlaylist checks below keep any row from
                    // being marked as playing.
                    final boolean matchingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentItem = matchingPlaylist ? audioService.getCurrentItem()
                                                                   : AudioItem.empty();

                    int n = currentPlaylist.size();
                    dataSetChanged = false;
                    // Checking isCancelled on each pass lets onStop's cancel(true) end the sweep
                    // partway through a long list.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            // Computed once per row and used both to reset stale playing states
                            // and to set the state of the current row.
                            boolean matchingItem = playlistItem.isSameAs(currentItem);
                            // Items with no cache entry skip the reconciliation but can still
                            // receive a playing state below.
                            if (cacheService.containsEntry(uri))
                            {
                                currentCacheItem = cacheService.getItem(uri);
                                // An entry marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag so the row stops offering it as
                                // local.
                                if (currentCacheItem.downloaded)
                                {
                                    if (!(canUseWifi && isCachedFile(cacheService, currentCacheItem.fileName)))
                                    {
                                        cacheService.setFlag(uri, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag gains the flag when the
                                    // file exists; otherwise the state drops back to NONE so the
                                    // row can offer a new download.
                                    if (canUseWifi && isCachedFile(cacheService, currentCacheItem.fileName))
                                        cacheService.setFlag(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    dataSetChanged = true;
                                }
                                // The state is read after the updates above, so the queued and
                                // playing checks that follow use the entry's current value.
                                CacheItem.CacheState cacheState = currentCacheItem.state;
                                // Queued entries are started only when downloads are allowed and
                                // the item is remote and not a live stream, since a live stream
                                // has no complete file to fetch.
                                if (canUse3g && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
                                        cacheService.download(playlistItem.uri, false);
                                }

                                // Reset status if this is not the playing item
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                         (!matchingPlaylist || !matchingItem))
                                {
                                    // A row still marked playing or streaming that is not the
                                    // player's current item in this list is moved to STOPPED,
                                    // which clears leftovers from earlier sessions.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }

                            // Set the playing status for the correct track, if playing or paused
                            if (matchingPlaylist && matchingItem)
                            {
                                // The player's current row gets STREAMING or PLAYING while playing
                                // and PAUSED while paused; a stopped player changes nothing, and
                                // continue skips the changed flag.
                                if (audioService.isPlaying())
                                    cacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                else if (audioService.isPaused())
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                dataSetChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the downloaded flag and the DOWNLOADED state are
                    // reconciled; playing states are left untouched.
                    int n = currentPlaylist.size();
                    dataSetChanged = false;
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            if (cacheService.containsEntry(uri))
                            {
                                currentCacheItem = cacheService.getItem(uri);
                                if (currentCacheItem.downloaded)
                                {
                                    // A flagged entry whose file is still present needs no change
                                    // and skips the changed flag.
                                    if (canUseWifi && isCachedFile(cacheService, currentCacheItem.fileName))
                                        continue;
                                    cacheService.setFlag(uri, false);
                                }
                                else
                                {
                                    // Unflagged entries in any state other than DOWNLOADED need no
                                    // change here.
                                    if (currentCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (canUseWifi && isCachedFile(cacheService, currentCacheItem.fileName))
                                        cacheService.setFlag(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }
            // Autoboxed to Boolean for onPostExecute.
            return dataSetChanged;
        }

        /**
         * When a task is cancelled AsyncTask calls this instead of onPostExecute, so a cancelled
         * sync never refreshes the list.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // Runs on the main thread. A sync that made no change causes no redraw, and because
            // any row may have changed, the whole data set is refreshed.
            Boolean dataSetChanged = (Boolean) o;
            if (!isCancelled() && dataSetChanged && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each run applies timeVisible and then flips it, so the current-time label blinks while the
     * timer drives this runnable.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // Toggle the visibility of the current time label
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            }
    );

    // Progress updater
    private Runnable progressUpdater = new Runnable()
    {
        // Polls the player and reschedules itself every 1000 ms on the seek bar while the player
        // is playing; once playback stops the chain ends, and both the player and the seek bar
        // must be present for anything to happen.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is still written to the seek bar, but the label shows
                    // "0:00" instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }

                    // Schedule the next update if the player is playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Play a track and set up the UI
    private void playTrack(int trackIndex)
    {
        // Set the current track to match the desired track
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The playlist's current index is set first so that the adapter, the player and the index
        // passed in the intent all agree on the track.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        // Without a player or a row at that index nothing is started; callers that auto-play rely
        // on onServiceConnected to call this again once the service is bound.
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // The action comes from the bound service, so the intent names whichever action string
            // that service uses for play.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);

            // Check for a saved seek position and add it if available
            if (cacheService != null)
            {
                // A saved position of 0 or more from the cache is passed as SEEK_TO, so a partly
                // heard episode resumes where it stopped; a negative value starts from the
                // beginning.
                int seekPosition = cacheService.getPosition(audioItem.uri);
                if (seekPosition >= 0)
                    playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
            }
            // Starting the service, not just binding it, keeps playback going after this activity
            // unbinds in onStop.
            startService(playIntent);

            // Clear the track title view so it is looked up again
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                // Binding with the play intent covers the case where playback starts before
                // onStart's bind has completed.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Set a selected track as a sound
    private void setTrackAsSound(int position, int soundType)
    {
        // Checks run in this order: storage mounted, a playlist present, a valid index with an
        // item, not a live stream, and telephony for the ringtone type only. Each failure shows a
        // long toast naming the reason.
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    // A live stream can't be set as a sound
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone can't be set if the device does not have telephony hardware
                    if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The actual write is left to SetRingtoneService, which reports back
                        // through the RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver
                        // is registered for; the playlist folder goes along so the service can
                        // locate the track.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Show external storage not available error
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types reach this method; any other value throws
     * IllegalArgumentException so a wrong type shows up immediately.
     */
    private String getSoundTypeName(int soundType)
    {
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    /** Opens the episode activity for the selected track. */
    @Override
    public final void onEpisodeClick(int trackIndex)
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (trackIndex < 0)
            return;

        Intent detailIntent = new Intent(this, Podcast38342_Episode.class);
        // CLEAR_TOP reuses an existing episode activity in the task instead of stacking another
        // one.
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", trackIndex);
        // Only the index goes into the extras; the episode screen reads the playlist from the
        // manager's shared slot, so it has to be set before launching.
        Podcast38342_PlaylistManager.setPlaylist(playlist);
        // The launch goes through AdLoader.showInterstitial wrapped in an ActivityLauncher, so an
        // interstitial may appear around it.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, detailIntent));
    }

    /** Builds the context menu for a track. */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id selects the action and its item id carries the row position, and
        // onContextItemSelected decodes both. Groups: 11 download and play, 12 download, 13 cancel
        // download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Without
        // a bound cache service only the header and share are added.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Two branches follow: remote tracks with no downloaded copy, and local or already
            // downloaded tracks.
            if (cacheService != null)
            {
                boolean isCurrent = true;
                // Remote here means remote, not a local file, and not downloaded; such a track can
                // be downloaded or streamed but not deleted.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri))
                {
                    if (offlineEnabled)
                    {
                        String uri = item.uri;
                        boolean canDownload = false;
                        if (cacheService != null)
                        {
                            CacheItem.CacheState state = cacheService.getStatus(uri);
                            // Downloading is offered only when the track is not queued,
                            // downloading, downloaded or playing.
                            canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload)
                        {
                            // Download-and-play is hidden while the track is streaming, since it
                            // is already being heard.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the cache reports an active download.
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                    boolean canStream = false;
                    if (cacheService != null)
                    {
                        CacheItem.CacheState state = cacheService.getStatus(item.uri);
                        // Streaming is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream)
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);

                    // A row counts as current only if the player holds this playlist and the row
                    // is its current index; isCurrent being true also means audioService is
                    // non-null for the checks that follow.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
                        isCurrent = false;

                    if (isCurrent && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);

                    // For the current row, rewind needs a positive playback position; for any
                    // other row it needs a positive saved position in the cache.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getPosition(item.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
                        isCurrent = false;

                    // The local branch reads the state copied into the playlist rather than
                    // querying the player. For example, a paused current track gets Play, Stop
                    // and, with a positive position, Rewind.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);

                    if (isCurrent)
                    {
                        // Pause is offered while playing or preparing, and stop whenever the state
                        // is not Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getPosition(item.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Only tracks with a downloaded copy offer delete.
                    if (item != null && cacheService.isDownloaded(item.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }

            // Share is added whenever it is enabled, whether or not a cache service is bound.
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Views are looked up only after super.onCreate, which lays out the screen through the
        // setContentView override below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Podcast38342_activity_title);

        // Get the recycler view and set its layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler's own size does not depend on its contents, which lets RecyclerView skip
        // relayout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ResourceLookup.getId(this);

        // Respond to restored state
        boolean dialogShown;
        // The restored flags decide whether the cached playlist is accepted and which dialog comes
        // back.
        if (savedInstanceState != null)
        {
            // Restore instance state
            dialogShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            // dialogShown also becomes true when a fetch was in progress, so a restored progress
            // dialog also leads to loadPlaylist being called with a max age of 0.
            showingTrackInfo = dialogShown;
            // This key and the others read here must match the ones written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                dialogShown = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status if there's a saved state
            statusText = savedInstanceState.getString("StatusText");
            // Reapplying the status text restores an error shown in the title before the
            // recreation.
            if (statusText != null)
                setStatusTextPlaceholder(statusText);

            // Restore other state
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // A restored instance keeps its saved refresh and expandable flags, which is why the
            // saved-playlist branch below recomputes them only on a fresh start.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            dialogShown = false;
        }

        // Get the track to play when the player is ready
        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play index, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A pending play is never set at creation time; only autoPlayTrack can trigger playback
        // from here.
        startPlayPending = false;

        // If there is no saved playlist, load or expand the playlist
        if (!Podcast38342_PlaylistManager.hasPlaylist(this))
        {
            // Three paths follow: no saved playlist and expandable leads to an asynchronous load
            // (which falls back to expansion on PLAYLIST_NOT_LOADED); no saved playlist and not
            // expandable builds the list from resources right away; a saved playlist reuses the
            // manager's copy.
            playlistExpandable = Playlist.isExpandable(this,
                                                            R.array.Podcast38342_track_types,
                                                            R.array.Podcast38342_track_files);
            if (playlistExpandable)
            {
                // An expandable playlist gets a refresh action in the options menu.
                needRefreshAction = true;

                // Accept a cached playlist up to a day old unless a dialog is being restored
                loadPlaylist(!showingTrackInfo && !dialogShown ? 86400000L : 0L);
            }
            else
            {
                // Create a playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38342/podcast_playlist_39";
                // addTracks reads the same four resource arrays that expandPlaylist passes to the
                // manager and returns the builder, which is configured further below.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                                                R.array.Podcast38342_track_files,
                                                R.array.Podcast38342_track_titles,
                                                R.array.Podcast38342_track_descriptions,
                                                R.array.Podcast38342_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.callara.Podcast38342_Episode";
                // This synchronous path has no broadcast to wait for, so the adapter is bound
                // immediately.
                playlist = resourceBuilder.build();

                // Set up the recycler view
                bindAdapter();
            }
        }
        // A saved playlist exists
        else
        {
            // Computed only on a fresh start; a restored instance already has both flags from the
            // bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast38342_track_types, R.array.Podcast38342_track_files);

            // Show progress if the playlist is still being expanded
            if (Podcast38342_PlaylistManager.isExpanding(this))
                startRefreshProgress();

            // Use the playlist held by the manager and set up the recycler view
            playlist = Podcast38342_PlaylistManager.getPlaylist();
            // The manager's slot can be empty; the list then stays unbound until a playlist
            // broadcast arrives.
            if (playlist != null)
                bindAdapter();
        }

        // Set volume controls to streaming
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Recorded in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();
    }

    @Override
    protected void setContentView()
    {
        // The base activity calls this to lay out the screen, so the recycler and ad container ids
        // must exist in audio_main.
        setContentView(R.layout.audio_main);
    }

    /** Callback for menu definitions. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Set up the menu
        MenuInflater menuInflater = getMenuInflater();
        // Share is pinned as an always-visible action with an icon, or removed; refresh is kept
        // only for expandable playlists.
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                // setShowAsAction is applied twice with the same value; the second block adds the
                // share icon.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Keep a reference to the refresh item
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed; see
            // startRefreshProgress.
            if (progressRunning)
                startRefreshProgress();
        }
        else
        {
            // Remove the refresh item if not needed
            refreshItem = null;
            // refreshItem is nulled first, so startRefreshProgress and stopRefreshProgress become
            // no-ops for non-expandable playlists.
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /** Callback for when an item on the action bar is selected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for unrecognised items so the base class gets them.
        boolean handled = false;

        // Handle selected menu item
        switch (item.getItemId())
        {
            case R.id.refresh:      // refresh
                // Save current status and update the playlist
                savePlaybackState();
                // The scroll position and playback state are saved first so the rebuilt list can
                // restore the row and state once PLAYLIST_EXPANDED arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.preferences:      // settings
                Intent preferenceIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferenceIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:  // turn shuffle on
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: // turn shuffle off and use sequential playing
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.repeat_mode_all:  // repeat all songs in the current playlist
                // The repeat choices need a playlist and pass no toast message, so they change the
                // mode silently.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:   // repeat the current track
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:  // turn repeat off for all tracks
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // The stop action is sent as a service intent rather than a direct call, so
                    // the service processes it like any other command.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // The message is built from the player's now-playing text plus the current uri,
                // then from the playlist's current item, and finally from the ResourceLookup name.
                String message = "";
                if (audioService != null && audioService.hasActiveTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so it is never shared as if it were a
                    // title.
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    // The uri is appended after a space, or stands alone when there was no usable
                    // title.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // When the player has no active track, the playlist's own current item is
                    // described, provided it has one.
                    message = describeTrack(playlist.getCurrentItem());
                }
                // An empty message falls back to listening_to with the ResourceLookup name.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, ResourceLookup.getName(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                boolean haveCurrentTrack = false;
                if (playlist != null && audioService != null)
                {
                    // Same condition as onPrepareOptionsMenu, which normally hides this item when
                    // it does not hold.
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (matchingPlaylist && currentIndex != -1)
                    {
                        haveCurrentTrack = true;

                        // Start the detail activity
                        Intent detailIntent = new Intent(this, Podcast38342_Episode.class);

                        // Allow user to return to the main activity
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // Pass the current index
                        detailIntent.putExtra("TRACK_INDEX", currentIndex);

                        // Hand the playlist to the detail activity
                        Podcast38342_PlaylistManager.setPlaylist(playlist);

                        // The episode screen reads the playlist from the manager's shared slot set
                        // just above, with CLEAR_TOP as in onEpisodeClick.
                        startActivity(detailIntent);
                    }
                }

                // Show a message if there is no current track
                if (!haveCurrentTrack)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                // Reported as handled even when only the toast was shown.
                handled = true;
                break;

            default:
                break;
        }

        // Allow superclass to handle other items
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        // Handles the on-screen player controls and the shuffle and repeat indicators.
        if (view == null)
            return;

        int id = view.getId();
        // Play hands this playlist to the player and starts at its current index, or 0 when there
        // is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop are sent as service actions and need a bound player.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // If the player is on this playlist the service moves the track; otherwise only the
            // list's cursor moves and the rows refresh to highlight the new current item, and with
            // no playlist a toast is shown.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                // Moving the cursor here does not start playback; the next play uses the new
                // current index.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                // A MANUAL advance reason is passed for a user-requested move.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves to the next mode: off, one track, all tracks, then off again.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // A null mode counts as OFF, so the first tap selects ONE_TRACK; each new mode is
            // saved and announced through setRepeatMode's toast.
            switch (repeatMode)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track index
        int itemId = item.getItemId();
        // -1 means the item does not carry a track position, so the base class handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // pendingTrack has to be set before showDialog(3), because onPrepareDialog for the
        // progress dialog starts the fetch for that item.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 set the chosen track as ringtone, notification or alarm sound. Writing
        // system settings is checked first, since from API 23 it needs the special settings
        // screen, and storage permission comes after it.
        switch (groupId)
        {
            case 1:
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                        requestStorageThenSetSound(1, itemId);
                    else
                        requestWriteSettingsThenSetSound(1, itemId);
                }
                break;

            case 2:
                if (canSetNotification)
                {
                    if (canWriteSettings())
                        requestStorageThenSetSound(2, itemId);
                    else
                        requestWriteSettingsThenSetSound(2, itemId);
                }
                break;

            case 3:
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                        requestStorageThenSetSound(3, itemId);
                    else
                        requestWriteSettingsThenSetSound(3, itemId);
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    // A null playlist or item shows an error toast and starts no activity.
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String description = describeTrack(audioItem);
                            String message = description.length() == 0
                                    ? getString(R.string.listening_to, ResourceLookup.getName(this, themeColor))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 11:    // download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent from matching one built
                        // earlier for another track, which with flags 0 would be reused with the
                        // older extras.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = buildPendingPlayIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null)
                        {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD command with AUTOPLAY extras is sent, so playback still
                            // begins when the file is ready.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                // The application context is used so the command does not depend
                                // on this activity.
                                Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                                                   null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:    // download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // The plain download follows the same bound or unbound split as
                        // download-and-play, only without the play intent.
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;

            case 13:    // cancel download
                // Cancelling needs a bound cache service; without one the choice has no effect.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:    // stream
            case 15:    // play
                // Stream and play share one path: playTrack plays the uri either way, and a
                // downloaded copy is resolved by the player, not here.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:    // pause
                // Pause and stop act only on the player's current track of this playlist; choices
                // for any other row are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:    // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:    // rewind
                // Rewind seeks the player to 0 for the current track and, for any track, resets
                // the cache's stored value for its uri to 0; the rows refresh only if something
                // was reset.
                if (audioService != null && playlist != null)
                {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setLevel(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setLevel(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:    // delete
                // Delete goes to the bound cache service directly, or otherwise as a DELETE
                // command; the resulting DELETED broadcast shows the confirmation toast.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE",
                                                             null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group is reported as handled, even when its guard conditions let
        // nothing happen.
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad into the same container onCreate used.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Called when the activity is destroyed. */
    @Override
    public void onDestroy()
    {
        // Cancel any pending tasks
        if (pendingTask != null)
        {
            // Cancelling with interruption stops the fetch, so its callback does not update a
            // destroyed activity.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        // Release objects
        audioService = null;

        // The player reference is dropped before the base class tears down.
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed on return; the manager's status chooses between
        // re-expanding (EXPANDED) and reloading with a one-day max age (SAVED), and any other
        // status does nothing.
        super.onRestart();

        // Expand or reload the playlist if it can be expanded
        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast38342_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    // Note that the configuration is changing
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the teardown as a configuration change; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save instance state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Every key written here is read back in onCreate. pendingTrack is stored only while a
        // fetch is running, and its presence later marks a dialog to restore.
        super.onSaveInstanceState(savedInstanceState);

        // Save information about displayed dialogs
        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        // The failed-stream uri is kept so the same stream is not fetched again after recreation.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is captured only from a live info dialog; otherwise the last
            // stored value is written with the other fields.
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner, refresh-action and expandable flags are saved so a rotation keeps the menu and
        // spinner consistent.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text, if available
        savedInstanceState.putString("StatusText", statusText);
    }

    /** Called when an activity moves from stopped to started state.
     *  This method starts and binds the audio and cache services and registers the receivers. */
    @Override
    public void onStart()
    {
        // Binds to the player and the cache service, and registers the receivers that onStop
        // removes.
        super.onStart();

        // Read player type from preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // If the audio service is not bound, bind to it
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before bindService so a second onStart before the connection
            // arrives does not bind twice.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the player service if it is not running.
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // If the cache is not bound, start the service and bind to it
        if (!cacheBound && !cacheBinding)
        {
            // Same guard for the cache service.
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(cacheIntent);
            // BIND_WAIVE_PRIORITY keeps this binding from raising the cache service's process
            // priority.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
        }

        // Otherwise set the current cache file and preload the playlist cache values
        else if (cacheBound && cacheService != null)
        {
            // With the cache already bound, the cache files are set again so entries match this
            // screen.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38342_cache.dat");
        }

        // Set up the cache service receiver
        if (cacheServiceReceiver == null)
        {
            // All four receivers use LocalBroadcastManager, so they receive only broadcasts sent
            // inside this app's process.
            IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            // Adding the default category lets broadcasts that carry that category still match the
            // filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // Set up the audio service receiver
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Set the ringtone receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Set up the playlist receiver
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.callara.Podcast38342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callara.Podcast38342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callara.Podcast38342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callara.Podcast38342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callara.Podcast38342.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * Unbind the player and cache services and unregister the receivers.
     */
    @Override
    public void onStop()
    {
        // Teardown runs in this order: save the playlist, cancel the sync, unbind the player, drop
        // the adapter's cache, save the cache while the service reference is still set, unbind the
        // cache, unregister the receivers, then clear the views and the spinner.
        super.onStop();

        // Save the playlist if a save is not pending
        if (playlistExpandable && !Podcast38342_PlaylistManager.isSavePending(this))
            savePlaylist();

        // Cancelled before unbinding, so the background pass stops before the services it read go
        // away.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service
        if (serviceBound)
        {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Remove the cache from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter drops its cache reference before the service is unbound.
        if (adapter != null)
            adapter.setCacheService((CacheSnapshot) null);

        // Save the cache
        AudioCacheService.saveCache(this, cacheService);

        // Unbind the audio cache service
        if (cacheBound)
        {
            // saveCache has already run with the bound service; cacheService is nulled here so
            // nothing uses it after unbinding.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Remove the receivers
        if (cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh progress spinner
        stopRefreshProgress();
    }

    /** Creates the track info and progress dialogs. */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int dialogId)
    {
        // Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress
        // dialog shown while metadata is fetched; other ids go to the base class.
        Dialog dialog;
        switch (dialogId)
        {
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a closed dialog is
                                // not restored after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // Cancelling the progress dialog kills the fetch and removes the dialog so the
                // next showDialog(3) builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running fetch is cancelled; if the task has already finished,
                        // cancelling just closes the dialog.
                        if (pendingTask != null)
                        {
                            // Cancel the pending task and reset references
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;

                            // Remove the dialog
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }


    /** Called when the activity is about to show a dialog. */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // Runs on every showDialog, including after recreation, so the dialogs are always filled
        // from the saved fields.
        super.onPrepareDialog(dialogId, dialog);

        // Case 2 fills the info dialog; case 3 starts the fetch for the progress dialog.
        switch (dialogId)
        {
            case 2:
                // Load the fields with the saved track information
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Update the title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A missing or empty title is shown as track_has_no_title.
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0)
                            title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    // Update the artist (hidden if there is no artist)
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (heading, divider line, text) is shown only when its string is
                    // non-empty, and hidden with GONE so it takes no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Update the album (hidden if there is no album)
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    // Album, year, stream status and description follow the same visible-or-gone
                    // rule as the artist.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description section is the only one that restores the scroll position,
                    // since it is the section that can make the content long.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so scrollTo runs after layout has measured the content;
                                // scrolling before that would be clamped to 0.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
            {
                // Collect the track information asynchronously while the progress dialog is shown
                final AudioItem pendingItem = pendingTrack;
                // A null pendingTrack, as after recreating once a fetch has finished, only removes
                // the progress dialog.
                if (pendingItem != null)
                {
                    // Three fetch paths: live streams use Downloader for stream info, assets use
                    // AssetInfoTask on a file descriptor, and everything else uses StreamInfoTask
                    // on the uri. Each path records its task in pendingTask so it can be
                    // cancelled.
                    if (pendingItem.type.isLiveStream())
                    {
                        // Show the stream info only if the stream page is not known to be bad
                        if (isNewBadHtml(pendingItem.uri))
                        {
                            // A live stream whose uri differs from the last failing one is
                            // fetched; a stream that failed before goes straight to showTrackInfo
                            // with empty info.
                            pendingTrack = pendingItem;
                            Downloader.DownloadListener callback = new Downloader.DownloadListener()
                            {
                                @Override
                                public void onStreamInfo(StreamInfo info)
                                {
                                    showTrackInfo(pendingItem, info);
                                }
                                public void onError(String url, int errorCode)
                                {
                                    // Recording the failing uri makes the next request for this
                                    // stream skip the download.
                                    lastBadHtml = pendingItem.uri;
                                }
                            };

                            Downloader infoTask = new Downloader(callback);
                            pendingTask = infoTask;
                            // The uri is the single argument of the download task.
                            infoTask.execute(new String[] {pendingItem.uri});
                            return;
                        }
                        // Empty info gives the stream section no status lines and shows only the
                        // title and description.
                        showTrackInfo(pendingItem, StreamInfo.empty());
                        return;
                    }

                    pendingTrack = pendingItem;
                    // One listener serves both the asset and the uri paths.
                    TrackInfoListener callback = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // The fetched tags fill artist, album and year; "" when none were read.
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                // Posted through the handler created on the main thread, so the
                                // dialogs and fields change there whatever thread delivered the
                                // callback.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The progress dialog is removed before the info dialog is
                                        // shown, as in showTrackInfo.
                                        removeDialog(3);
                                        trackInfoTitle = pendingItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoDescription = pendingItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened through the AssetManager with the playlist folder prefix,
                    // for example folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null or
                    // empty folder leaves just "ep1.mp3".
                    if (pendingItem.isAsset())
                    {
                        // For an asset file, extract the metadata from the asset
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        try
                        {
                            String filename = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Prepend the folder to the filename, if set
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

                            // AssetManager.openFd needs the asset stored uncompressed; a
                            // compressed or missing asset throws IOException, and the catch then
                            // clears the fetch and removes the progress dialog.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullPath);
                            assetInfoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                        }
                        catch (IOException e)
                        {
                            // The asset could not be opened
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Extract the metadata from the file or URI
                    StreamInfoTask uriInfoTask = new StreamInfoTask(callback);
                    // Recorded so cancelling the progress dialog can stop this fetch.
                    pendingTask = uriInfoTask;
                    uriInfoTask.execute(new String[] {pendingItem.uri});
                    return;
                }

                // Nothing to collect; remove the progress dialog
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Removes the progress dialog on the main thread when there is nothing
                            // to fetch.
                            removeDialog(3);
                        }
                    });
                break;
            }
        }
    }

    /** Called when an option menu is about to be displayed. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show the "Go to current track" menu item only if this playlist has a current track
        MenuItem item = menu.findItem(R.id.goto_current_track);
        // The go-to-current-track item is shown only when the player holds this playlist and it
        // has a current index; supportInvalidateOptionsMenu calls in the connection and playlist
        // handlers rerun this check.
        if (item != null)
        {
            boolean haveCurrentTrack = false;
            if (this.playlist != null && audioService != null)
            {
                boolean matchingPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                haveCurrentTrack = matchingPlaylist && currentIndex != -1;
            }
            item.setVisible(haveCurrentTrack);
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor)
    {
        // -1 is ignored, so toolbarColor keeps its earlier value.
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }

    @Override
    public void onPause()
    {
        // Saves the list position and playback state each time the activity leaves the foreground,
        // which also covers rotation.
        super.onPause();

        // Save the current state
        savePlaybackState();

        // Update the configuration change flag
        configChanging = false;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsThenSetSound; if
     * writing is now allowed and both pending values are set, processing continues with the
     * storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // The result code doesn't tell whether the permission was granted, so check it
            if (canWriteSettings())
            {
                // If there is a pending permission request, finish processing it
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    requestStorageThenSetSound(pendingPermissionType, pendingPermissionTrack);
            }
            else
            {
                // Reset the pending permission state
                pendingPermissionType = -1;
                // Declining on the settings screen abandons the pending sound change.
                pendingPermissionTrack = -1;
            }
        }
        // Forwarded in every case so the base class can handle its own request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the pending sound types. An empty grantResults array, which
        // Android delivers when the request is interrupted, or a denial sets nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Other request codes go to the base class, but the pending state below is still
                // cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Permissions request is complete
        pendingPermissionType = -1;
        // Cleared after every result, so a denied request must be started again from the context
        // menu.
        pendingPermissionTrack = -1;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is checked through the shared NavigationHelper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title string doubles as the analytics screen name.
        return getString(R.string.Podcast38342_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    // Check if the HTML is new
    private boolean isNewBadHtml(String html)
    {
        // True for a non-null uri that differs from the last failing one; a null uri gives false,
        // so nothing is fetched for it.
        return html != null && !html.equals(lastBadHtml);
    }

    /** Receiver to handle status messages from the ringtone installation service. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.callara.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.callara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receiver to handle status from the playlist manager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED and ERROR;
            // PLAYLIST_SAVED needs no action.
            String action = intent.getAction();

            // Playlist was loaded
            if ("com.callara.Podcast38342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because it compares against the
                // old list: true when the player had no list or had this one.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null ||
                                   audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's shared slot holds the loaded list; if it is empty, nothing
                // changes.
                final Playlist manager = Podcast38342_PlaylistManager.getPlaylist();
                if (manager != null)
                {
                    // Update the playlist
                    playlist = manager;
                    // A loaded list always starts with repeat OFF and the shuffle mode from
                    // getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist moves the player's place into the new list, bindAdapter shows
                    // it and starts any pending auto-play, and savePlaylist writes the adopted
                    // state back.
                    applyPlaylist(playlist);
                    bindAdapter();
                    savePlaylist();

                    // Give the service the new playlist if it had the same one
                    if (sameList)
                    {
                        // A player that was on this playlist, or on none, is handed the new
                        // instance even when applyPlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the menu so the go-to-current-track item reflects the new list.
                    supportInvalidateOptionsMenu();
                }
                return;
            }

            // Playlist could not be loaded by the playlist manager
            if ("com.callara.Podcast38342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to rebuilding the list from resources, which then
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }

            // Playlist was expanded successfully
            if ("com.callara.Podcast38342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case, except for the save, since expansion already
                // saved the file, and the spinner is stopped even if the manager's slot is empty.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist manager = Podcast38342_PlaylistManager.getPlaylist();
                if (manager != null)
                {
                    // Update the playlist
                    playlist = manager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    bindAdapter();

                    // Give the service the new playlist if it had the same one
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
                return;
            }

            // There was an error in the playlist manager
            if (!"com.callara.Podcast38342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.callara.Podcast38342.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status string is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name it does not know; only ERROR_EXPANDING acts,
                // by stopping the spinner.
                String status = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Callback class for cache messages. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts refresh the rows, confirm deletions for this playlist, resync after
            // the cache files load, and show error messages.
            String action = intent.getAction();

            // Handle a cache status change
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // A status change can affect any row, so the whole list is refreshed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // A file was downloaded or was already cached
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String path = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (path != null && path.length() > 0 && playlist != null)
                    playlist.indexOfUri(path);
            }

            // Handle a cache deletion
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
            {
                String path = intent.getStringExtra("com.callara.extra.FROM_URI");
                // The deletion toast appears only when the deleted uri belongs to this playlist.
                if (path != null && path.length() > 0 && playlist != null && playlist.indexOfUri(path) != -1)
                    Toast.makeText(Podcast38342.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }

            // Handle a successful restoration of the saved cache file
            else if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
            {
                String file = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only the two cache files this screen uses trigger a resync, so loading another
                // playlist's cache leaves this list alone.
                if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast38342_cache.dat")))
                {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

            // A cancelled download shows no message
            else if (!"com.callara.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.callara.AudioCache.broadcast.ERROR".equals(action))
            {
                // Only non-empty error messages are shown.
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast38342.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Callback class for player messages. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Player broadcasts are ignored unless the player is on this playlist, so another
            // playlist's playback never changes these rows.
            String action = intent.getAction();

            // Check that this playlist is playing
            if (!isPlayingThisPlaylist())
                return;

            if ("com.callara.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                // A state change redraws every row so the play, pause and stop indicators follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
            {
                // Set the seek bar position and current time
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent, and both the seek bar and the
                    // time label use it.
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if (!"com.callara.broadcast.TRACK_CHANGED".equals(action)
                    && "com.callara.broadcast.ERROR".equals(action))
            {
                // Errors go through setStatusTextPlaceholder, so the message also lands in
                // statusText and survives rotation.
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    // Show the message in the title
                    setStatusTextPlaceholder(message);
                }
            }
        }
    }
}
