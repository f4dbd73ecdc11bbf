/*
 * Shows a podcast's episodes in a RecyclerView and controls their playback through a bound
 * AudioService, sending it start-service intents for play, pause, stop, next, previous and seek.
 * The playlist is either built straight from resource arrays or obtained from the playlist manager
 * service, which loads a saved JSON file or expands the arrays and answers by local broadcast;
 * PlaylistManagerReceiver then adopts it. onStart binds the audio and cache services and registers
 * four local receivers, and onStop saves the playlist and cache, unbinds and unregisters, so the
 * service fields are only usable between those calls. A CacheSyncTask reconciles every row's cache
 * entry with files on storage and the service's playback state whenever a service connects or a
 * cache file loads. Context-menu items carry the row index as item id and the action as group id,
 * and setting a sound passes through write-settings and storage permission prompts while the
 * request waits in two pending fields.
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

/**
 * Acts as its own click, episode-click and context-menu listener: the transport buttons call
 * onClick, and the PlaylistAdapter built in refreshAdapter receives this activity three times for
 * its row callbacks onEpisodeClick and populateContextMenu.
 */
public class Podcast38392 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Gates the download-and-play (group 11) and download (group 12) context entries in
     * populateContextMenu; being static, one value is shared by every instance of this activity.
     */
    private static boolean downloadEnabled;

    /**
     * -1 means not yet resolved; onCreate replaces it with ResourceLookup.getId, and both share
     * paths pass it to ResourceLookup.getName for their fallback text.
     */
    int themeColor = -1;

    /**
     * Sound type 1, 2 or 3 (ringtone, notification, alarm) waiting for a permission result, or -1
     * when nothing is pending; it doubles as the request code of the storage permission request.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track to be set as a sound, kept together with pendingPermissionType
     * until a permission or settings result arrives; -1 when none.
     */
    private int pendingItemIndex = -1;
    /**
     * Replaced in onStart by PodcastPreferences.getDefaultPlayMode each time the activity becomes
     * visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * True from the moment bindService is called for the audio service until onStop resets it;
     * together with serviceConnected it keeps onStart and playTrack from binding a second time.
     */
    private boolean serviceBinding = false;
    /**
     * Set in playbackConnection.onServiceConnected and cleared on disconnect or in onStop; onStop
     * unbinds only when it is true.
     */
    private boolean serviceConnected = false;
    /**
     * The same pair of flags for the cache service: cacheBinding marks a bind that has been
     * requested, cacheBound a live connection.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSnapshot mediaSource;
    /**
     * Latest cache sync pass; each service connection and each LOADED broadcast replaces it with a
     * new task, and onStop cancels only the one held here.
     */
    private CacheSyncTask cacheTask;
    /**
     * The refresh menu item, or null while the menu has not been built or the refresh entry was
     * removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before refreshItem existed, so
     * onCreateOptionsMenu can start it once the item is there; it is also saved and restored
     * across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh entry stays in the options menu; it is set when the playlist can be
     * expanded.
     */
    private boolean refreshNeeded;
    /**
     * Whether the resource arrays describe a playlist the playlist manager must expand; it decides
     * refreshing in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * These three flags guard context-menu groups 1 (ringtone), 2 (notification) and 3 (alarm) in
     * onContextItemSelected; all start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = true;
    /**
     * Asks for track 0 to be started once both the playlist and the audio service are available;
     * cleared after it is honoured or skipped.
     */
    private boolean playFirstOnConnect;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed once, by
     * refreshAdapter or by the audio service connection, whichever finds both playlist and service
     * first.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Last text shown in the track title view, saved in onSaveInstanceState and applied again in
     * onCreate.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by blinkTimer on each run so the current-time view alternates between visible and
     * invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so work posted to it
     * may touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * True while the track info dialog (id 2) should show its contents; onPrepareDialog returns
     * early when it is false, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and applied
     * again when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text for each section of dialog 2; a null or empty value hides
     * that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrack;          // The track currently fetching info for
    private View trackInfoView;
    TrackInfoTask loadTask;          // The async task to retrieve track info
    /**
     * Message of the last Downloader error reported with status -3 or -1; onPrepareDialog skips
     * the download when a live stream's URI equals it. Saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Wraps createPlayIntent in a service PendingIntent; onContextItemSelected passes a fresh
     * request code from IdGenerator so each download-and-play gets its own PendingIntent instead
     * of sharing one whose intents compare equal.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String titleOverride, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, track, titleOverride), 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int track, String titleOverride)
    {
        // Targets AudioService with the PLAY action and player type 2, the same type the activity
        // assigns to audioService.playerType everywhere else.
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", track);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        // The playlist id is added only when a playlist is given; the track index is always sent,
        // and the title only when non-empty.
        if (playlist != null)
        {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38392_PlaylistManager.getActionPrefix());
        if (titleOverride != null && !titleOverride.isEmpty())
        {
            intent.putExtra("com.callara.extra.TITLE", titleOverride);
        }
        // Also hands the service a PendingIntent that starts the playlist manager's load of the
        // playlist JSON file, with its own request code from IdGenerator.
        Intent loadIntent = Podcast38392_PlaylistManager.createLoadIntent(context, "Podcast38392_playlist.json");
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for one item. Title Ep 1 with artist Ann, album Live and a year gives
     * "Ep 1 (Ann, Live, <formatted date>) " followed by the URI; with only album and year it is
     * "Ep 1 (Live, <date>) " plus the URI. Without a title only the URI is used, a null item
     * leaves an empty string, and the result always goes through the listening_to format.
     */
    private String describeItem(AudioItem item)
    {
        String msg = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays as it is.
                if (haveArtist || haveAlbum || haveYear)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (haveArtist)
                    {
                        sb.append(artist);
                        if (haveAlbum)
                        {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (haveYear)
                        {
                            // The year string is parsed by DateParser and printed by DateUtils as
                            // an abbreviated date in the device's format.
                            Date yearDate = DateParser.parse(year);
                            sb.append(", ");
                            sb.append(DateUtils.formatDateTime(this,
                                    yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (haveAlbum)
                    {
                        sb.append(album);
                        if (haveYear)
                        {
                            Date yearDate = DateParser.parse(year);
                            sb.append(", ");
                            sb.append(DateUtils.formatDateTime(this,
                                    yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (haveYear)
                    {
                        Date yearDate = DateParser.parse(year);
                        sb.append(DateUtils.formatDateTime(this,
                                yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if (title.length() > 0)
                {
                    // A single space separates the title part from the URI appended next.
                    title += " ";
                }
                msg = title + item.uri;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    msg = item.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Entry point once write-settings access is confirmed. It records the request, then either
     * asks for WRITE_EXTERNAL_STORAGE (directly, or after a rationale dialog whose OK makes the
     * request) with the sound type as request code, leaving onRequestPermissionsResult to finish,
     * or, when already granted, calls setAsRingtone at once and clears the pending pair.
     */
    private void setAsSoundWithPermission(int soundType, int itemIndex)
    {
        pendingPermissionType = soundType;
        pendingItemIndex = itemIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as request code so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to a
                                // RingtoneManager type.
                                ActivityCompat.requestPermissions(Podcast38392.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            // Cancel, or any other button, abandons the request by resetting both
                            // pending fields to -1.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog with back or a touch outside also abandons the
                        // request.
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else
        {
            // Maps the activity's type codes to RingtoneManager constants: 1 to TYPE_RINGTONE (1),
            // 2 to TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). Any other code sets nothing but
            // still clears the pending fields.
            switch (soundType)
            {
                case 1:
                    setAsRingtone(itemIndex, 1);
                    break;
                case 2:
                    setAsRingtone(itemIndex, 2);
                    break;
                case 3:
                    setAsRingtone(itemIndex, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist JSON, passing the limit as
     * MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the latter starts expandPlaylist. Callers pass 86,400,000 ms
     * (24 hours) or 0.
     */
    private void refreshPlaylist(long maxAgeMilisecs)
    {
        Intent intent = new Intent("com.callara.Podcast38392.PlaylistManager.action.LOAD",
                null, this, Podcast38392_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38392_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilisecs);
        startService(intent);
    }

    /**
     * Stores the information about a track and shows it in the track info dialog.
     * @param currentTrack The track whose information is being displayed
     * @param currentInfo The stream information for currentTrack
     */
    private void showTrackInfo(final AudioItem currentTrack, final StreamInfo currentInfo)
    {
        // Clearing the task and pending track first means the progress dialog's cancel listener
        // finds no task to stop, and onSaveInstanceState no longer saves a fetch in progress.
        loadTask = null;
        pendingTrack = null;
        if (mainHandler != null)
        {
            // All dialog changes are posted to mainHandler so they run on the main thread,
            // whichever thread delivered the stream info.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // showDialog(3) builds and prepares a fresh one, which starts a new fetch.
                    removeDialog(3);
                    String title;
                    // StreamInfo.empty() is the marker for "no stream info"; it and null give a
                    // title-only dialog with an empty server status section.
                    if (currentInfo != null && currentInfo != StreamInfo.empty())
                    {
                        // Example: track "Radio X" with song title "Tune" gives "Radio X", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio X".
                        String newLine = System.getProperty("line.separator");
                        if (currentInfo.getSongTitle().length() > 0)
                        {
                            title = currentTrack.title + newLine +
                                    newLine + currentInfo.getSongTitle();
                        }
                        else
                        {
                            title = currentTrack.title;
                        }
                        trackInfoTitle = title;
                        // The reused title variable now becomes the server status block: online or
                        // offline depending on whether status is non-zero, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        title = (currentInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + newLine +
                                getString(R.string.metadata_current_listeners,
                                        currentInfo.currentListeners, currentInfo.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, currentInfo.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, currentInfo.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, currentInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = currentTrack.title;
                        title = "";
                    }
                    // The status block goes into the shoutcast section; it is empty when no stream
                    // info was available, which hides that section in onPrepareDialog.
                    trackInfoShoutcast = title;
                    // Stream info carries no artist, album or year, so those sections are blanked
                    // and hidden, and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and calls onPrepareDialog every
                    // time, which copies these fields into the views.
                    showDialog(2);
                    isNewBadHtml(currentTrack.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores its name under
     * REPEAT_MODE in the com.callara.SoundBoardActivity preferences with a synchronous commit, and
     * shows the message in a toast when it is non-empty. The menu paths pass null, so only the
     * repeat button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            // One Toast is created lazily and reused, so repeated taps replace its text instead of
            // queueing several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and touches outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks that a cache entry's file exists on disk; a null service or a null or empty key
     * returns false without touching the file system.
     */
    private boolean isCachedFile(AudioCacheService service, String fileKey)
    {
        return service != null && fileKey != null && fileKey.length() > 0
                && new File(service.getFilePath(fileKey)).exists();
    }

    /**
     * True for any non-null string that differs from lastBadHtml, so while lastBadHtml is null
     * every live-stream URI counts as new and is downloaded.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Used when the app lacks write-settings access (API 23 and up). OK opens the system screen
     * for the com.callara package with request code 50; onActivityResult then checks access again
     * and continues into setAsSoundWithPermission with the stored pending values. Cancel or
     * dismissal clears them.
     */
    private void requestWriteSettings(int soundType, int itemIndex)
    {
        pendingPermissionType = soundType;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.callara"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void bindPlaylistToService(Playlist newPlaylist)
    {
        // Does nothing unless both a service and a new playlist exist. When the service has no
        // playlist, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service's playlist differs from the current field, the new playlist
                // must be the same playlist as the service's; otherwise the service keeps its own
                // and this returns without any change.
                if (! servicePlaylist.isEqualTo(playlist))
                {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Keeps the service's current index when the item there is the item actually
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item, then by URI: if a refreshed feed inserted an episode at the top,
                    // the playing episode moves from index 0 to 1 and 1 is selected. Not found
                    // gives -1, which isValidIndex rejects, leaving the new playlist's index
                    // untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so populateContextMenu reads the right
                // state from playlist.playbackState.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Player type 2 is set on every hand-over, matching the PLAYER_TYPE extra of the play
            // intents.
            audioService.playerType = 2;
        }
    }

    /**
     * Shows text in the track title view, finding the view lazily because playTrack and onStop
     * drop the cached reference; the text is always kept in statusText so it survives recreation
     * even when the view is absent.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Starts one playlist row: selects the index, hands the playlist to the service and sends its
     * play action with the index and, when the cache service knows a saved position for the URI, a
     * SEEK_TO extra so playback resumes there. Without an adapter item at that index or a
     * connected service, only the playlist's current index moves.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.callara.extra.TRACK_INDEX", track);
            if (cacheService != null)
            {
                int position = cacheService.getPosition(item.uri);
                // A negative position means none is stored; zero is still sent and starts from the
                // beginning.
                if (position >= 0)
                {
                    intent.putExtra("com.callara.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Dropping the cached title view makes setStatusText look it up again.
            titleView = null;
            // Binds as well when no connection exists yet; serviceBinding keeps onStart from
            // binding a second time.
            if (!serviceConnected)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks a set-as-sound request in order: external storage mounted, a playlist present, a
     * valid index, a non-live track, and for TYPE_RINGTONE a phone-capable device. Each failure
     * shows a toast naming the reason. On success SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int itemIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localised name of a RingtoneManager type for the toasts; any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(id);
    }

    private static String analyticsEventName()
    {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Requests a full rebuild of the playlist from the resource arrays. The manager first gets a
     * playlist holding only metadata (the same id as the resource-built list in onCreate, MANUAL
     * source, repeat OFF, the episode class) through its static setLoadedPlaylist slot, then the
     * four parallel resource arrays and a request to save afterwards. The result arrives as
     * PLAYLIST_EXPANDED, which stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.callara.Podcast38392.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(),
                Podcast38392_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38392/podcast_playlist_54";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38392_Episode";

        Podcast38392_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38392_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38392_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38392_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38392_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38392_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list: the adapter is created once, and later calls only swap in
     * the playlist and, when bound, the cache service. The saved scroll position is then restored.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, cacheService, R.layout.podcast_list_row_podcast38392));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    adapter.setCacheService(cacheService);
                }
            }
        }
        restoreListPosition();
        // Pending autoplay is handled here only when both playlist and service exist; otherwise it
        // waits for the service connection. Playback starts only if the service is stopped, or
        // paused on another playlist, so a track of this playlist that is playing or paused is not
        // restarted. The request is cleared either way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            }
            else if (playFirstOnConnect)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Shuffle mode given to new and reloaded playlists by expandPlaylist, onCreate and
     * PlaylistManagerReceiver.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Restores RecyclerView position to its last position
     */
    private void restoreListPosition()
    {
        // getPreferences is private to this activity class; a missing listIndex scrolls to row 0.
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            int position = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Same lazy lookup as setStatusText, for R.id.time_current; when the layout lacks that view
     * the text is dropped.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves RecyclerView position so it can be restored later
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            SharedPreferences.Editor editor;
            // Stores the first fully visible row; -1, returned when no row is fully visible,
            // becomes 0. The playback state name and current track index are saved beside it, and
            // commit writes synchronously so the values are on disk before the activity moves on.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null && (editor = sharedPrefs.edit()) != null)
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

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service's playlist is the same playlist as this screen's; it filters
        // service broadcasts and chooses between service-driven and local next and previous.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) write-settings access comes with the install, so only newer versions
        // ask Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    // Tests whether the device can be used to set ringtones.
    // If it isn't, it's probably a Wi-Fi only tablet.
    private boolean isPhoneCapable()
    {
        // Defaults to true when no TelephonyManager is available; otherwise only a phone type of
        // NONE counts as incapable.
        boolean phoneCapable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            phoneCapable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneCapable;
    }

    // Checks whether external storage is mounted
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view starts the animation at once; when the menu item
     * does not exist yet, refreshAnimating records the request and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the pending flag, so a later menu
     * rebuild does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Asks the playlist manager to save to the JSON file. The intent carries only the filename;
     * the playlist itself is placed in the manager's static loaded-playlist slot just before the
     * service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.callara.Podcast38392.PlaylistManager.action.SAVE",
                null, this, Podcast38392_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38392_playlist.json");
        Podcast38392_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    public final void onEpisodeClick(int index)
    {
        // Negative indices are ignored.
        if (index < 0)
        {
            return;
        }
        // Opens the episode screen for the row; CLEAR_TOP brings back an existing instance instead
        // of stacking another, and the playlist travels through the manager's static slot. The
        // launch goes through AdLoader.showInterstitial, so an interstitial may appear first.
        Intent intent = new Intent(this, Podcast38392_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast38392_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    // Track indices always point into the playlist
    @Override
    public final void populateContextMenu(ContextMenu menu, int index)
    {
        // Items get their action as group id and the row index as item id, which
        // onContextItemSelected switches on: 4 share, 11 download and play, 12 download, 13 cancel
        // download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. A missing
        // playlist or invalid index leaves the menu empty; without a bound cache service only the
        // header and, when enabled, share are added.
        if (playlist == null || ! playlist.isValidIndex(index))
        {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null)
        {
            CacheItem.CacheState status;
            // Remote items not stored locally and not yet downloaded get the download-oriented
            // entries; local or downloaded items get the play-oriented set in the else branch.
            if (item != null && item.isRemote()
                    && ! item.isLocalFile() && ! cacheService.isDownloaded(item.uri))
            {
                if (downloadEnabled)
                {
                    String fromUri = item.uri;
                    boolean notCached = false;
                    if (cacheService != null)
                    {
                        status = cacheService.getStatus(fromUri);
                        // Download entries appear only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it
                        // streams. Example: status NONE with downloads enabled shows both.
                        notCached = status != CacheItem.CacheState.QUEUED &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING;
                    }
                    if (notCached)
                    {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                        {
                            menu.add(11, index, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
                String fromUri = item.uri;
                boolean downloading = false;
                if (cacheService != null)
                {
                    status = cacheService.getStatus(fromUri);
                    downloading = status == CacheItem.CacheState.DOWNLOADING;
                }
                if (downloading)
                {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                fromUri = item.uri;
                boolean notCached = false;
                if (cacheService != null)
                {
                    status = cacheService.getStatus(fromUri);
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing, so a queued item can still be streamed.
                    notCached = status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING;
                }
                if (notCached)
                {
                    menu.add(14, index, 0, R.string.audio_context_menu_stream);
                }
                // transfer is true when this row is the service's current track on the same
                // playlist; pause, stop and the live rewind apply only then.
                boolean transfer = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (transfer && audioService.isPlaying())
                {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                if (transfer && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    // Guard against NullPointerException
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // For other rows, rewind appears when the cache service holds a saved position
                    // above zero for the URI.
                    if (cacheService.getPosition(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            else // Item isn't downloadable, or is local or already downloaded
            {
                boolean transfer = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered on every row except the one currently playing, judged by the
                // state copied into the playlist from the service.
                if (! transfer || state != AudioService.PlaybackState.Playing)
                {
                    menu.add(15, index, 0, R.string.audio_context_menu_play);
                }
                if (transfer)
                {
                    // Pause appears while the current row is playing or preparing, stop in any
                    // state but Stopped.
                    if (state == AudioService.PlaybackState.Playing ||
                        state == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    // Guard against NullPointerException
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (cacheService.getPosition(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only for files the cache service reports as downloaded.
                if (item != null && cacheService.isDownloaded(item.uri))
                {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share does not depend on the cache service and is added last.
        if (shareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast38392_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If access
        // was granted and a request is still pending, the flow resumes at the storage permission
        // step; otherwise the pending request is dropped. The result always reaches the base class
        // as well.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingItemIndex != -1)
                {
                    setAsSoundWithPermission(pendingPermissionType, pendingItemIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the playlist to the service and starts its current index, or 0 when there
            // is no playlist, with player type 2.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.callara.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only when it is playing this playlist;
                // otherwise they just move the playlist's cursor and redraw the rows without
                // starting playback. With no playlist a toast is shown.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The cycle starts from the playlist's current mode, so each tap moves to the next.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Example: current mode ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs
                // toast; ALL_TRACKS wraps back to OFF.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index and the group id the action, as set in
        // populateContextMenu; id -1 and unhandled groups go to the base class, everything else
        // returns true.
        int index = item.getItemId();
        if (index != -1)
        {
            boolean managed = true;
            int group = item.getGroupId();
            switch (group)
            {
                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // The share text comes from describeItem; the fallback with the
                                // name from ResourceLookup applies only when that text is empty.
                                String title = describeItem(audioItem);
                                if (title.length() == 0)
                                {
                                    title = getString(R.string.listening_to,
                                            ResourceLookup.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Stream (14) and play (15) both start the row through playTrack; whether it
                    // streams or plays from cache is left to the services.
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Download-and-play applies only to remote, non-live items; the
                            // PendingIntent built here plays the row once the file is ready.
                            if (audioItem.isRemote() &&
                                    ! audioItem.type.isLiveStream())
                            {
                                int requestCode = IdGenerator.nextId();
                                PendingIntent playIntent =
                                        createPlayPendingIntent(this,
                                                playlist,
                                                index,
                                                audioItem.title,
                                                requestCode);
                                if (playIntent != null)
                                {
                                    // With a bound cache service the download starts directly;
                                    // otherwise the cache service is started with a DOWNLOAD
                                    // intent carrying the URI, AUTOPLAY true and the play
                                    // PendingIntent.
                                    if (cacheService != null)
                                    {
                                        cacheService.startDownload(audioItem.uri,
                                                false, true, playIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(downloadIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioItem.isRemote() &&
                                    ! audioItem.type.isLiveStream())
                            {
                                // Same two routes as for download-and-play, but without autoplay.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; without one the selection has no
                    // effect.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 16:
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only on the row the service is currently playing from
                        // this playlist; choosing them on another row does nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean sendUpdate = false;
                        // Rewind on the current row seeks the service to 0 and resets the stored
                        // level; on any other row only the stored level is reset, which needs the
                        // cache service. Rows are redrawn whenever something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setLevel(playlist.getUri(index), 0);
                            }
                            sendUpdate = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setLevel(playlist.getUri(index), 0);
                                sendUpdate = true;
                            }
                        }
                        if (sendUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Delete goes through the bound service or, without one, a DELETE
                            // intent to the cache service.
                            if (cacheService != null)
                            {
                                cacheService.deleteDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.callara.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 1:
                    // Sound types 1, 3 and 2 first need write-settings access: with it the storage
                    // permission step runs, without it the settings screen is requested, and both
                    // remember the type and index.
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 3:
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                case 2:
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Storing the item in pendingTrack before showDialog(3) is what lets
                            // onPrepareDialog start the matching track info fetch.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    managed = false;
            }
            if (! managed)
            {
                return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After super.onCreate, the local broadcast manager, toolbar title and list are set up
        // before any saved state is read.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38392_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes in
        // content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once, since the field starts at -1.
        if (themeColor == -1)
        {
            themeColor = ResourceLookup.getId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info dialog state, status text, refresh flags and expandability. A
        // saved pendingTrack means a fetch was interrupted, which also counts as restoring track
        // info.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                restoringTrackInfo = true; // Track info was still being fetched
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // Playlist expansion/loading implementation

        if (! Podcast38392_PlaylistManager.isLoadingOrExpanding(this))
        {
            // When the playlist manager is idle, an expandable playlist is requested from the
            // saved JSON with a one-day age limit, or with 0 while track info is showing or being
            // restored; a plain playlist is built straight from the four resource arrays and shown
            // at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38392_track_types, R.array.Podcast38392_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                refreshPlaylist(! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38392/podcast_playlist_54";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast38392_track_files,
                        R.array.Podcast38392_track_titles,
                        R.array.Podcast38392_track_descriptions,
                        R.array.Podcast38392_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.callara.Podcast38392_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy its broadcast will deliver the playlist; on a fresh start
            // only the flags are derived, and the refresh animation resumes if it is expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast38392_track_types, R.array.Podcast38392_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast38392_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView()
    {
        // This layout must contain R.id.recycler, which onCreate uses right after super.onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int index)
    {
        Dialog dialog;
        switch (index)
        {
            // Track info dialog; its inflated view is kept in trackInfoView so onPrepareDialog can
            // fill it and onSaveInstanceState can read its scroll offset. OK or cancel clears
            // showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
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
            case 3:
                // Indeterminate progress dialog shown while track info loads; the fetch itself
                // starts in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task and removes the dialog so the next
                        // request rebuilds it; with no task, nothing further happens.
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(index);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon; otherwise it is removed.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when refreshNeeded is set, and an animation
        // requested earlier starts now that the item exists.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any track info fetch and drops the service and pending references; the unbinding
        // itself already happened in onStop.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean managed = false;
        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                managed = true;
                break;

            case R.id.share:
                // Share text: the service's now-playing text (unless it equals the no_track text)
                // plus the current item's URI; failing that, describeItem of the playlist's
                // current item; failing that, the listening_to text with the app name.
                String title = "";
                if (audioService != null && audioService.hasActiveTrack())
                {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            ! serviceTitle.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    title = describeItem(playlist.getCurrentItem());
                }
                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to,
                            ResourceLookup.getName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                managed = true;
                break;

            case R.id.goto_current_track:
                boolean found = false;
                // Opens the episode screen only when the service holds this playlist and it has a
                // current index; otherwise a no_current_track toast. The same test hides the item
                // in onPrepareOptionsMenu.
                if (playlist != null && audioService != null)
                {
                    boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (playlistMatched && index != -1)
                    {
                        intent = new Intent(this, Podcast38392_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast38392_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        found = true;
                    }
                }
                if (! found)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                managed = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    // Menu repeat choices pass a null message, so no toast appears; they count as
                    // handled only when a playlist exists.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    managed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    managed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    managed = true;
                }
                break;

            // The shuffle choices leave managed false, so the base class receives them.
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                managed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter restores it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                managed = true;
                break;
        }
        if (! managed)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position each time the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int index, Dialog dialog)
    {
        super.onPrepareDialog(index, dialog);
        switch (index)
        {
            case 2:
                // Fills dialog 2 only while track info should show and its view exists; each
                // section below follows the same rule of showing heading, line and text only for a
                // non-empty value.
                if (! showingTrackInfo || trackInfoView == null) return;
                TextView ctv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (ctv != null)
                {
                    // A null or empty title shows the track_has_no_title text instead.
                    ctv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                ctv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (ctv != null)
                    {
                        ctv.setText(trackInfoArtist);
                        ctv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (ctv != null) ctv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                ctv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (ctv != null)
                    {
                        ctv.setText(trackInfoAlbum);
                        ctv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (ctv != null) ctv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                ctv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (ctv != null)
                    {
                        ctv.setText(trackInfoYear);
                        ctv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (ctv != null) ctv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                ctv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (ctv != null)
                    {
                        ctv.setText(trackInfoShoutcast);
                        ctv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (ctv != null) ctv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                ctv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (ctv != null)
                    {
                        ctv.setText(trackInfoDescription);
                        ctv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting the scroll lets it run after the description has been laid
                            // out, so the saved offset can be reached.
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
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (ctv != null) ctv.setVisibility(View.GONE);
                }
                break;
            case 3:
                // With no pending track, a TrackInfoMissingRunnable is posted to the main handler.
                if (pendingTrack == null)
                {
                    if (mainHandler != null)
                    {
                        mainHandler.post(new TrackInfoMissingRunnable(this));
                    }
                }
                else
                {
                    AudioItem currentTrack = pendingTrack;
                    // Live streams are queried with Downloader unless their URI matches
                    // lastBadHtml, in which case the dialog opens with empty stream info and no
                    // request is made.
                    if (currentTrack.type.isLiveStream())
                    {
                        boolean newBadHtml = isNewBadHtml(currentTrack.uri);
                        if (newBadHtml)
                        {
                            pendingTrack = currentTrack;
                            DownloadCallback callback = new DownloadCallback(this, currentTrack);
                            Downloader downloader = new Downloader(callback);
                            loadTask = downloader;
                            downloader.execute(new String[]{currentTrack.uri});
                        }
                        else
                        {
                            // Skip the download for a URL already known to return bad HTML
                            showTrackInfo(currentTrack, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = currentTrack;
                        TrackInfoCallback callback = new TrackInfoCallback(this, currentTrack);
                        // Non-live tracks go through TrackInfoCallback: assets are read from an
                        // AssetFileDescriptor, anything else by a StreamInfoTask on the URI. Each
                        // task is kept in loadTask so the progress dialog's cancel and onDestroy
                        // can stop it.
                        if (currentTrack.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            loadTask = assetTask;
                            try
                            {
                                String fileUrl = currentTrack.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Asset paths get the playlist folder as prefix when it is
                                // non-empty: folder audio and URI ep1.mp3 open audio/ep1.mp3.
                                if (audioFolder != null && ! "".equals(audioFolder))
                                {
                                    fileUrl = audioFolder + "/" + fileUrl;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileUrl);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the fetch is abandoned and
                                // TrackInfoErrorRunnable shows the dialog with just the title and
                                // description.
                                e.printStackTrace();
                                loadTask = null;
                                pendingTrack = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new TrackInfoErrorRunnable(this, currentTrack));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask fetchTask = new StreamInfoTask(callback);
                            loadTask = fetchTask;
                            fetchTask.execute(new String[]{currentTrack.uri});
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // goto_current_track is visible only when the service holds this playlist and it has a
        // current index; the supportInvalidateOptionsMenu calls after the service connects or a
        // playlist arrives run this check again.
        boolean found = false;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (playlistMatched && index != -1)
                {
                    found = true;
                }
            }
            item.setVisible(found);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Request codes 1, 2 and 3 come from setAsSoundWithPermission and map to ringtone,
            // notification and alarm; a denied or empty result does nothing. Other codes go to the
            // base class.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after any result, including ones for other request codes.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Back from the background, an expandable playlist is refreshed according to the manager's
        // stored status: EXPANDED triggers a new expansion, SAVED a load with a one-day age limit,
        // any other status nothing. The ad loader is reset first.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Podcast38392_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                refreshPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Keys here must match those read in onCreate. A pending track is stored only while a
        // fetch is running, which onCreate treats as a reason to restore track info.
        if (pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view; when the dialog is not
        // showing, no offset is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        IntentFilter intentFilter;
        // Binds to the audio service with the START action and player type 2 unless a bind was
        // already requested or is connected; BIND_AUTO_CREATE creates the service when needed, and
        // playbackConnection receives it.
        if (! serviceConnected && ! serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running when onStop unbinds it;
        // BIND_IMPORTANT raises its priority while bound. When already bound, the cache files are
        // selected again directly.
        if (! cacheBound && ! cacheBinding)
        {
            cacheBinding = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38392_cache.dat");
        }
        // Each receiver is registered with the local broadcast manager only when its field is
        // null; onStop unregisters and nulls all four, so onStart after onStop registers a fresh
        // set.
        if (cacheReceiver == null)
        {
            intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcast.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null)
        {
            intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            intentFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            intentFilter = new IntentFilter("com.callara.Podcast38392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callara.Podcast38392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callara.Podcast38392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callara.Podcast38392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callara.Podcast38392.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable)
        {
            // Don't save the playlist while it is being saved or expanded
            if (! Podcast38392_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only when connected; both audio flags are then reset so onStart binds again.
        if (serviceConnected)
        {
            unbindService(playbackConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // Clear the adapter's cache reference
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter drops its cache service reference before the cache service is unbound below.
        if (adapter != null)
        {
            adapter.setCacheService(null);
        }

        // Save the cache file
        AudioCacheService.saveCache(this, cacheService);
        // Unbinding and nulling cacheService come after saveCache above, which is handed that
        // reference.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so later lookups find the views afresh, and the refresh
        // animation is stopped.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int variant)
    {
        // -1 means no swatch color, and the previous toolbarColor is kept.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private ServiceConnection playbackConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceReference; a null result leaves
            // audioService null and skips the playlist handling below.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceConnected = true;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service has no playlist or an empty one, so it receives this
                // screen's playlist; it has the same playlist, so this screen adopts the service's
                // instance, sharing one current index and state, and the adapter switches to it;
                // or it holds another playlist, which is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // There's no playlist here
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Sync the cache after a playlist has been set up
                cacheTask = new CacheSyncTask();
                // A sync pass runs once a playlist exists so cache states reflect what the service
                // is playing.
                if (cacheTask != null)
                {
                    cacheTask.execute();
                }

                // Pending autoplay starts here without the stopped-or-paused test used in
                // refreshAdapter; it runs only when the playlist is already loaded, otherwise
                // refreshAdapter handles it later.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // The options menu is rebuilt so goto_current_track reflects the service's state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the connection flag is cleared; audioService keeps its last reference.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // On connection the cache service switches to audio_cache.dat and preloads
            // Podcast38392_cache.dat; a LOADED broadcast for either file starts a further sync in
            // AudioCacheServiceReceiver.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38392_cache.dat");
            // When the service is playing this playlist it is marked active.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setActive(true);
                }
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null)
            {
                playlistAdapter.setCacheService(cacheService);
            }

            // Sync the cache after the cache file has been loaded
            cacheTask = new CacheSyncTask();
            if (cacheTask != null)
            {
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag, mediaSource and the adapter's reference are cleared here;
            // cacheService and cacheBinding keep their values.
            cacheBound = false;
            mediaSource = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null)
            {
                playlistAdapter.setCacheService(null);
            }
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the current-time view between visible and invisible; with no view
            // there is no change and no flip.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = ! timeBlinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Moves the seek bar and time to the service's position, showing 0:00 for -1. It
            // schedules itself one second later only while the service is playing, so pausing ends
            // the cycle until it is posted again.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Podcast38392.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    // *******************************************************************
    // Broadcast receiver that alters UI when the audio cache service
    // changes status
    // *******************************************************************

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        /**
         * Keeps the list in step with the cache service: status changes and reloads of either
         * cache file redraw all rows, a reload also starts a new sync pass, deletion of a URI in
         * this playlist shows a toast, and errors with a non-empty message are toasted.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1)
                    {
                        Toast.makeText(Podcast38392.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast38392_cache.dat")))
                {
                    // Every time the cache file is reloaded, the cache must be synchronized
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null)
                    {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast38392.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // *******************************************************************
    // Broadcast receiver that alters UI when audio service changes state
    // *******************************************************************

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles audio service broadcasts only while the service plays this playlist: state
            // changes redraw the rows, position changes move the seek bar and time when a seek bar
            // exists, and error messages replace the status text.
            String action = intent.getAction();

            // Ignore any broadcasts from other playlist instances
            if (! isPlayingThisPlaylist()) return;

            if ("com.callara.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.callara.extra.STATE");
                int newPlayerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.callara.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // *******************************************************************
    // Broadcast receiver for the results of setting a ringtone
    // *******************************************************************

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both result actions are matched but neither branch acts, so ringtone results give no
            // feedback on this screen.
            String action = intent.getAction();
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.callara.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // *******************************************************************
    // Broadcast receiver that listens for when playlist is done loading
    // or refreshing
    // *******************************************************************

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Adopts playlists from the playlist manager. LOADED and EXPANDED both replace the
            // playlist, reset repeat to OFF, apply getShuffleMode, hand it to the service and
            // refresh the list; LOADED also saves it, EXPANDED stops the refresh animation.
            // NOT_LOADED starts an expansion instead, and an ERROR with status ERROR_EXPANDING
            // stops the animation.
            String action = intent.getAction();
            if ("com.callara.Podcast38392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlistMatched = false;
                // playlistMatched is computed against the old playlist before it is replaced: true
                // when the service has no playlist or the same one.
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        playlistMatched = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast38392_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    bindPlaylistToService(playlist);
                    // refreshAdapter also honours pending autoplay now that a playlist exists.
                    refreshAdapter();
                    savePlaylist();
                    // When matched, the service gets the new instance even if
                    // bindPlaylistToService returned early.
                    if (playlistMatched)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.callara.Podcast38392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.callara.Podcast38392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistMatched = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        playlistMatched = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Podcast38392_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    bindPlaylistToService(playlist);
                    refreshAdapter();
                    if (playlistMatched)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stopped whether or not a playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.callara.Podcast38392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.callara.Podcast38392.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra is a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for a name it does not know.
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-URI entries with storage and playback in the background,
     * then redraws the list when any entry changed. Started after either service connects and
     * after a cache file loads; it reads the activity's playlist and cache service once at the
     * start.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... voids)
        {
            boolean changed = false;
            Playlist playlist = Podcast38392.this.playlist;
            // A local copy, so onStop clearing the field cannot affect a running pass.
            final AudioCacheService cacheService = Podcast38392.this.cacheService;
            if (playlist != null && cacheService != null)
            {
                // Storage availability and download permission are read once for the whole pass.
                boolean externalStorageMounted = StorageUtils.isExternalStorageAvailable();
                boolean readyForStreaming = StorageUtils.isDownloadAllowed();

                // If the audio service is running, also sync the current item's playback status
                if (audioService != null)
                {
                    // When the service is on another playlist, AudioItem.empty() is the comparison
                    // item, so rows are matched against it instead of a real track.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = playlist.size();
                    for (int index = 0; index < size; index++)
                    {
                        // Cancellation is checked before each item so onStop's cancel ends the
                        // pass early.
                        if (isCancelled()) break;
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            CacheItem.CacheState status;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (cacheService.containsEntry(uri))
                            {
                                // Check that downloaded files still exist on storage
                                CacheItem item = cacheService.getItem(uri);
                                // A downloaded flag whose file is gone, or whose storage is
                                // unmounted, is cleared. An entry in DOWNLOADED state without the
                                // flag gets the flag when the file exists, otherwise its state
                                // drops to NONE; both count as a change.
                                if (item.downloaded)
                                {
                                    if (! (externalStorageMounted && isCachedFile(cacheService, item.fileName)))
                                    {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (externalStorageMounted && isCachedFile(cacheService, item.fileName))
                                    {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        // Downloaded file is missing
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                status = item.state;
                                // Queued remote, non-live items start downloading when downloads
                                // are allowed. A PLAYING or STREAMING state on any item that is
                                // not the service's current track of this playlist becomes
                                // STOPPED.
                                if (readyForStreaming && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isRemote() && ! playlistItem.type.isLiveStream())
                                    {
                                        cacheService.download(playlistItem.uri, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                {
                                    if (! isSamePlaylist || ! isCurrentItem)
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item then takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, even when
                            // it had no cache entry before.
                            if (isSamePlaylist && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    status = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cacheService.setStatus(uri, status);
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service, so only check the downloaded files
                    int size = playlist.size();
                    // Without an audio service only the file checks run, and playback states are
                    // left alone.
                    for (int index = 0; index < size; index++)
                    {
                        if (isCancelled()) break;
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            if (cacheService.containsEntry(uri))
                            {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.downloaded)
                                {
                                    if (! (externalStorageMounted && isCachedFile(cacheService, item.fileName)))
                                    {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (externalStorageMounted && isCachedFile(cacheService, item.fileName))
                                    {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        // Downloaded file is missing
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (Podcast38392.this.playlist != null)
            {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
            // Don't do any UI change here
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Rows are redrawn only after a pass that changed something and was not cancelled.
            if (! isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the Downloader result for a live stream: stream info goes to showTrackInfo, which
     * posts the dialog to the main thread; an error with status -3 or -1 records its message in
     * lastBadHtml, and other errors are ignored.
     */
    static final class DownloadCallback implements Downloader.DownloadListener {

        DownloadCallback(Podcast38392 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo info) {
            podcast.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String message, int statusCode) {
            if (statusCode == -3 || statusCode == -1) {
                podcast.lastBadHtml = message;
            }
        }

        final Podcast38392 podcast;
        final AudioItem item;
    }

    /**
     * Receives asset and stream track info and replaces the progress dialog with dialog 2: title
     * and description come from the item, artist, album and year from the info or empty when it is
     * null, and the stream section is cleared. It also saves the list position and starts a
     * playlist expansion with its refresh animation.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        TrackInfoCallback(Podcast38392 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            podcast.removeDialog(3);
            podcast.saveListPosition();
            podcast.trackInfoTitle = item.title;
            if (info != null) {
                podcast.trackInfoArtist = info.artist;
                podcast.trackInfoAlbum = info.album;
                podcast.trackInfoYear = info.year;
            } else {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            podcast.startRefreshAnimation();
            podcast.showingTrackInfo = true;
            podcast.expandPlaylist();
            podcast.showDialog(2);
        }

        final Podcast38392 podcast;
        final AudioItem item;
    }

    /**
     * Posted after an asset could not be opened: closes the progress dialog and opens dialog 2
     * with only the item's title and description, also saving the list position and starting a
     * playlist expansion with its refresh animation.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        TrackInfoErrorRunnable(Podcast38392 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void run() {
            podcast.removeDialog(3);
            podcast.saveListPosition();
            podcast.expandPlaylist();
            podcast.trackInfoTitle = item.title;
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;

            podcast.startRefreshAnimation();
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }

        final Podcast38392 podcast;
        final AudioItem item;
    }
}
