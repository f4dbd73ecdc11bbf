/*
 * Shows a podcast's episode list in a RecyclerView and drives three services from it: an audio
 * playback service and an audio cache service, both bound in onStart and unbound in onStop, and a
 * playlist manager service reached only through startService intents. An expandable playlist is
 * loaded or expanded by the manager, whose local broadcasts reach PlaylistManagerReceiver; that
 * receiver replaces the playlist field and passes it to the playback service. A non-expandable
 * playlist is built directly from resource arrays. Context-menu entries are chosen per episode
 * from cache and playback state, and their group ids select the actions in onContextItemSelected.
 * A progress dialog starts a background fetch whose result fills the trackInfo fields and opens
 * the track-info dialog; those fields survive recreation through the instance-state Bundle.
 * CacheRefreshTask reconciles cache entries with files on disk and with the playing track, then
 * redraws the list if anything changed.
 */
package com.callara;

import android.Manifest;
import android.app.AlarmManager;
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
 * Acts as its own click listener, episode-click listener and context-menu populator for the
 * PlaylistAdapter, so row events come back into this class. Playback and cache state live in the
 * bound services; this class mirrors them into the list and menus.
 */
public class Podcast38380 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Keys for the instance-state Bundle. Each one is written in onSaveInstanceState and read back
     * in onCreate. KEY_GETTING_TRACK_INFO holds the AudioItem whose info was being fetched, not a
     * flag, and its presence is what resumes the progress dialog.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_TRACK_INFO_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * CACHE_FILENAME is set as the cache service's current file and CACHE_SNAPSHOT_FILENAME is
     * preloaded beside it. A LOADED broadcast naming either file triggers a cache reconcile.
     * PLAYLIST_FILENAME is the file the playlist manager loads, saves and expands into.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_FILENAME = "Podcast38380_playlist.json";
    private static final String CACHE_SNAPSHOT_FILENAME = "Podcast38380_cache.dat";

    /**
     * One day in milliseconds (AlarmManager.INTERVAL_DAY is 86,400,000). onRestart passes it as
     * the max age when reloading a saved playlist.
     */
    private static final long PLAYLIST_EXPANSION_MAX_AGE = AlarmManager.INTERVAL_DAY;

    /**
     * Ids passed to showDialog; onCreateDialog builds the dialog for each id and onPrepareDialog
     * refreshes it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * -1 means not yet resolved. onCreate fills it once through ResourceLookup.getId, and both
     * share paths use it as a last-resort title when no track text is available.
     */
    int fallbackTitleId = -1;

    private String statusText;
    private TextView trackTitleView;

    /**
     * Records the display rotation read in onCreate; -1 until then.
     */
    private int screenRotation = -1;
    /**
     * Gates the download entries in populateContextMenu. Being static, its value is shared by
     * every instance of this activity.
     */
    private static boolean downloadEnabled;

    private int toolbarSwatch;

    /**
     * Static, so one helper serves all instances; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentLookup = new AndromoActivity.NavigationHelper();

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog should be on screen. Both the OK button and cancel clear
     * it, so a later save does not restore a dismissed dialog.
     */
    boolean trackInfoShowing;
    /**
     * Saved vertical scroll of the description, restored by a posted scrollTo in onPrepareDialog
     * and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. A null or empty value hides that section's heading,
     * divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while info for this item is being fetched. It is saved as a Parcelable, so
     * after recreation onCreate sees it and the progress dialog resumes the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task (Downloader, AssetInfoTask or StreamInfoTask), kept so that cancelling
     * the progress dialog or destroying the activity can cancel it.
     */
    TrackInfoTask activeInfoTask;
    /**
     * Uri of the last live stream whose info fetch reported an error; isNewErrorHtml compares
     * against it so the same failing stream is not fetched again. Volatile, so a write made on one
     * thread is seen by readers on another.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the first track is played once the service connects or the list is refreshed.
     * onCreate resets it to false, and every path that plays because of it clears it afterwards.
     */
    private boolean playFirstOnConnect;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * The playlist shown in the list. It is replaced on manager load/expand broadcasts, and in
     * onServiceConnected by the service's own instance when that instance is the same playlist.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSource;
    /**
     * The refresh menu item. It is null before the menu is created or when the item was removed,
     * and startRefreshAnimation then defers instead of expanding it.
     */
    private MenuItem refreshItem;

    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * The ringtone request code (REQUEST_SET_*) and episode index carried across the asynchronous
     * permission flows; -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * The first three codes double as runtime-permission request codes, so
     * onRequestPermissionsResult can map the answer back to a RingtoneManager type. Code 50
     * identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by setRepeatMode so that a new message replaces the text of the same toast instead of
     * queuing another one.
     */
    private Toast statusToast = null;

    private int pendingSeekPosition = -536870913;
    private int savedSeekPosition = -536870913;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks in onStart prevent registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The most recently started reconcile task; onStop cancels it.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Gate context-menu groups 1, 2 and 3, which set the episode as ringtone, notification sound
     * or alarm sound.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the per-episode share entry (group 4); showShareAction decides whether
     * the toolbar share item is shown on the action bar or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped by the blinker runnable on each tick to alternate the visibility of the current-time
     * view.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; background results are posted
     * through it before they touch dialogs or views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once, by
     * refreshListAdapter or onServiceConnected, and then reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh request code from
     * IdGenerator.nextId because, with flags 0, the platform hands back an existing PendingIntent
     * whose code and intent match, keeping its old extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int rc)
    {
        return PendingIntent.getService(context, rc,
                buildPlayIntent(context, playlist, index, title), 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title)
    {
        // Builds the intent that tells AudioService to play the track at index. PLAYER_TYPE 2 is
        // the value this class uses on every request to the service.
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", index);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if(playlist != null)
        {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }

        // The prefix lets the service address the broadcasts and actions of this screen's playlist
        // manager.
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38380_PlaylistManager.getActionPrefix());
        if(title != null && !title.isEmpty())
        {
            intent.putExtra("com.callara.extra.TITLE", title);
        }

        // lets the audio service reload this playlist when it was started from the notification
        Intent loadIntent = Podcast38380_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // A separate id keeps this nested PendingIntent from matching an earlier one for the same
        // load intent.
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text "listening to …". A titled episode becomes its title, then any of
     * artist, album and formatted date that are non-empty, comma-separated in brackets, then a
     * space and the uri. Example: title "Ep 1", artist "Ann", album "Live", no date gives "Ep 1
     * (Ann, Live) " plus the uri. With only an album it gives "Ep 1 (Live) " plus the uri. An
     * untitled episode uses just its uri.
     */
    private String buildNowPlayingText(AudioItem episode)
    {
        String nowPlaying = "";

        if(episode != null)
        {
            String title = episode.title;
            if(title != null && title.length() > 0)
            {
                String artist = episode.artist;
                String album = episode.album;
                String date = episode.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                Date itemDate;
                // The bracket is opened only when at least one metadata part exists, so a bare
                // title gets no empty "()".
                if(hasArtist || hasAlbum || hasDate)
                {
                    String metadataText = title + " (";
                    if(hasArtist)
                    {
                        metadataText += artist;
                        if(hasAlbum)
                        {
                            metadataText += ", " + album;
                        }

                        if(hasDate)
                        {
                            itemDate = DateParser.parse(date);
                            metadataText += ", " + DateUtils.formatDateTime(
                                    this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if(hasAlbum)
                        {
                            metadataText += album;
                            if(hasDate)
                            {
                                itemDate = DateParser.parse(date);
                                metadataText += ", " + DateUtils.formatDateTime(
                                        this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else
                        {
                            if(hasDate)
                            {
                                itemDate = DateParser.parse(date);
                                metadataText += DateUtils.formatDateTime(
                                        this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }

                    metadataText += ")";
                    title = metadataText;
                }

                // The title is non-empty here, so a single space always separates it from the uri.
                if(title.length() > 0)
                {
                    title += " ";
                }

                nowPlaying = title + episode.uri;
            }
            else
            {
                String uri = episode.uri;
                if(uri != null && uri.length() > 0)
                {
                    nowPlaying = episode.uri;
                }
            }
        }

        // The result is passed through the listening_to format string even when nowPlaying stayed
        // empty.
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The return from the system write-settings screen is judged by re-querying canWriteSettings,
     * not by resultCode. When the permission is now granted and a request is pending, the flow
     * continues to the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if(canWriteSettings())
                {
                    if(pendingRingtoneType != -1 && pendingItemIndex != -1)
                    {
                        handleRingtonePermission(pendingRingtoneType, pendingItemIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop do nothing until the audio service is
     * bound. Prev and next act on the service when it holds this playlist; otherwise they move
     * only the local playlist cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            Intent intent;

            int viewId = view.getId();
            if(viewId == R.id.play)
            {
                if( audioService != null)
                {
                    // The playlist goes to the service before the play action, so the track index
                    // in the intent refers to this playlist. Without a playlist the index falls
                    // back to 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    String action = getAnalyticsEventName();
                    String party = getActivityTitleForAnalytics();
                }
            }
            else if(viewId == R.id.pause)
            {
                if( audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.stop)
            {
                if( audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.prev)
            {
                // isPlaylistPlaying is true whenever the service holds this playlist, even while
                // paused, so the service's own prev action is used in that case.
                if(isPlaylistPlaying())
                {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();
                        // Redraws the rows so the highlight follows the moved cursor.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.next)
            {
                if(isPlaylistPlaying())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.indicator_shuffle)
            {
                int resId;
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    resId = R.string.audio_shuffle_is_on;
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    resId = R.string.audio_shuffle_is_off;
                }

                this.getString(resId);
            }
            else if(viewId == R.id.indicator_repeat)
            {
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from
                // OFF when there is no playlist or no mode. Example: ONE_TRACK becomes ALL_TRACKS,
                // and repeating_all_songs is shown. Any other enum value returns without changing
                // anything.
                int resId = 0;
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        resId = R.string.repeating_current_song;
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        resId = R.string.repeating_all_songs;
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        resId = R.string.repeat_is_off;
                        break;

                    default:
                        return;
                }

                setRepeatMode(repeatMode, this.getString(resId));
            }
        }
    }

    /**
     * Opens the episode detail screen for the tapped row; a negative index is ignored. CLEAR_TOP
     * reuses an existing detail instance. The playlist is published through the manager's static
     * setter before launch, and the launch is handed to AdLoader.showInterstitial wrapped in an
     * ActivityLauncher.
     */
    @Override
    public void onEpisodeClick(int index)
    {
        if(index < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast38380_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast38380_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one episode. Each entry's group id selects the action and its
     * item id carries the episode index, and onContextItemSelected decodes both. Remote episodes
     * not yet downloaded get download and stream choices; local, asset or downloaded ones get
     * play, pause, stop and delete. Share is added whenever shareEnabled is set.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index)
    {
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every choice except share depends on cache state, so without a bound cache service
            // the menu has only the header and, if enabled, share.
            if(audioCacheService != null)
            {
                boolean canDownload = false;
                boolean isDownloading = false;
                boolean canStream = false;
                boolean canPlay = false;
                boolean canDelete = false;
                String uri;
                // Example: a remote episode in cache state NONE offers "download and play",
                // "download" and "stream". In state DOWNLOADING it offers only "cancel download";
                // in STREAMING it offers "download" but neither "download and play" nor "stream".
                if(item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri))
                {
                    if(downloadEnabled)
                    {
                        uri = item.uri;
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);

                        if(cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING)
                        {
                            canDownload = true;
                        }

                        if(canDownload)
                        {
                            if(audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    uri = item.uri;
                    if(audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING)
                    {
                        isDownloading = true;
                    }

                    if(isDownloading)
                    {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    uri = item.uri;
                    CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);

                    if(cacheState != CacheItem.CacheState.STREAMING &&
                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                        cacheState != CacheItem.CacheState.PLAYING)
                    {
                        canStream = true;
                    }

                    if(canStream)
                    {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // An episode counts as selected only when the service holds this same playlist
                    // and the episode is its current index.
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean trackIsSelected = isCurrentTrack && playlist.isCurrentIndex(index);
                    if(trackIsSelected && audioService.isPlaying())
                    {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind is offered for the selected episode when the service position is past
                    // 0. For any other episode it depends on the cache service's stored position
                    // for its uri.
                    if(trackIsSelected && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if(audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        if(audioCacheService.getPosition(item.uri) > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean trackIsSelected = isCurrentTrack && playlist.isCurrentIndex(index);
                    // This branch reads the playback state from the playlist object, not from the
                    // service.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this is the selected episode and it is already
                    // playing.
                    if(!trackIsSelected || state != AudioService.PlaybackState.Playing)
                    {
                        canPlay = true;
                    }

                    if(canPlay)
                    {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if(trackIsSelected)
                    {
                        if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if(state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if(audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        if(audioCacheService.getPosition(item.uri) > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for files the cache service reports as downloaded.
                    if(item != null)
                    {
                        if(audioCacheService.isDownloaded(item.uri))
                        {
                            canDelete = true;
                        }
                    }

                    if(canDelete)
                    {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if(shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Carries out a context-menu choice: the group id picks the action and the item id is the
     * episode index. An item id of -1 and any unknown group go to the superclass. Play and
     * download-and-play choices set trackAnalytics. Every group handled here returns true, even
     * when its action was skipped for lack of a playlist or service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        if(itemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        boolean trackAnalytics = false;
        Intent intent;
        switch(groupId)
        {
            // Groups 1 to 3 first need write-settings access. If it is granted, the
            // storage-permission step runs at once; otherwise a rationale leads to the system
            // settings screen and onActivityResult resumes the request.
            case 1:
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        handleRingtonePermission(REQUEST_SET_RINGTONE, itemIndex);
                    }
                    else
                    {
                        handleWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
                    }
                }
                break;

            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        handleRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                    }
                    else
                    {
                        handleWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                break;

            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        handleRingtonePermission(REQUEST_SET_ALARM_SOUND, itemIndex);
                    }
                    else
                    {
                        handleWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemIndex);
                    }
                }
                break;

            // Shares one episode as plain text through ACTION_SEND, using buildNowPlayingText. A
            // missing playlist or episode shows a toast instead, and intent stays null so no
            // chooser opens.
            case 4:
                if(shareEnabled)
                {
                    String metadataText;
                    AudioItem episode;
                    int messageId;
                    if(playlist != null)
                    {
                        episode = playlist.getItem(itemIndex);
                        if (episode != null)
                        {
                            metadataText = buildNowPlayingText(episode);
                            if(metadataText.length() == 0)
                            {
                                String title = ResourceLookup.getName(this, fallbackTitleId);
                                metadataText = getString(R.string.listening_to, title);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, metadataText);
                        }
                        else
                        {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else
                    {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the episode and shows the progress dialog; onPrepareDialog for that
            // dialog starts the actual fetch.
            case 6:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if(audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download-and-play. The PendingIntent replays this episode through AudioService once
            // the download finishes. If the cache service is bound it is called directly;
            // otherwise a DOWNLOAD intent with AUTOPLAY and the same PendingIntent starts the
            // service. Live streams are excluded.
            case 11:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, itemIndex, audioItem.title, requestCode);
                        if(pendingIntent != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            trackAnalytics = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without playing, either directly through the bound cache service or through
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false);
                        }
                        else
                        {
                            intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel works only with a bound cache service; no intent fallback exists for it.
            case 13:
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if(audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Stream (14) and play (15) both go through playTrack; which one appears in the menu
            // depends on the cache state.
            case 14:
            case 15:
                playTrack(itemIndex);
                trackAnalytics = true;
                break;

            // Pause and stop apply only when the episode is the service's current track in this
            // playlist. setActive(true) is called before the action intent is sent.
            case 16:
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Rewind. For the service's current track it seeks to 0 and sets the cache service's
            // level for the uri to 0. For any other episode it sets only that level. The list is
            // redrawn only when something was changed.
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean updatePosition = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                        {
                            audioCacheService.setLevel(playlist.getUri(itemIndex), 0);
                        }
                        updatePosition = true;
                    }
                    else
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.setLevel(playlist.getUri(itemIndex), 0);
                            updatePosition = true;
                        }
                    }

                    if(updatePosition)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete, either directly through the cache service or through a DELETE intent that
            // starts it.
            case 19:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if(audioItem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.callara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if(trackAnalytics)
        {
            String action = getAnalyticsEventName();
            String party = getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Sets up the list, restores the dialog and menu flags, and obtains the playlist. The recycler
     * is looked up right after super.onCreate, so the layout from setContentView() must already be
     * in place by then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean showTrackInfoOnResume = false;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38380_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(fallbackTitleId == -1)
        {
            fallbackTitleId = ResourceLookup.getId(this);
        }

        // A restored trackInfoItem means a fetch was interrupted, so it is treated like a showing
        // dialog when the playlist is reloaded below.
        if(savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showTrackInfoOnResume = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_TRACK_INFO_HTML);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if(trackInfoItem != null)
            {
                showTrackInfoOnResume = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if(statusText != null)
            {
                // Puts the restored status line back on screen; setStatusText looks the view up
                // itself.
                this.setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
        }

        // The autoplay extra is read only on a fresh launch, so recreation does not restart
        // playback.
        Intent intent = this.getIntent();
        if(null != intent && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // If the manager is already loading or expanding, no new request is made and its broadcast
        // delivers the playlist. Otherwise an expandable playlist is requested from the manager,
        // and a fixed one is built here from the four track arrays.
        boolean isLoadingOrExpanding = Podcast38380_PlaylistManager.isLoadingOrExpanding(this);
        if(!isLoadingOrExpanding)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38380_track_types, R.array.Podcast38380_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Asks for a max age of 0 instead of one day when a track-info dialog was showing
                // or being fetched before recreation.
                long maxAge = (trackInfoShowing || showTrackInfoOnResume) ? 0: AlarmManager.INTERVAL_DAY;

                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.id = "Podcast38380/podcast_playlist_33";
                pb = pb.addTracks(this, R.array.Podcast38380_track_files, R.array.Podcast38380_track_titles,
                        R.array.Podcast38380_track_descriptions, R.array.Podcast38380_track_types);
                pb.source = Playlist.PlaylistSource.MANUAL;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.itemClassName = "com.callara.Podcast38380_Episode";
                // The id matches the one used in expandPlaylist, so isSamePlaylist can pair this
                // playlist with the copy the service holds.
                playlist = pb.build();

                refreshListAdapter();
            }
        }
        else
        {
            // After recreation the restored flags stand; on a fresh launch they are recomputed
            // from the resources.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38380_track_types, R.array.Podcast38380_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Podcast38380_PlaylistManager.isExpanding(this))
            {
                // refreshItem is still null this early, so this only sets startProgressWhenReady
                // and the animation starts in onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
        {
            screenRotation = display.getRotation();
        }
    }

    /**
     * Builds a dialog the first time showDialog asks for its id; onPrepareDialog then refreshes it
     * on every show. Closing the info dialog by OK or cancel clears trackInfoShowing. Cancelling
     * the progress dialog cancels the running task, clears trackInfoItem and removes the dialog,
     * so the next show builds a fresh one and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog pdlg = new ProgressDialog(this);
                dialog = pdlg;
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        if(activeInfoTask != null)
                        {
                            activeInfoTask.cancel(true);
                            activeInfoTask = null;
                            trackInfoItem = null;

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

    /**
     * Forces the share item onto the action bar, or removes it. It keeps the refresh item only
     * when needRefreshAction is set and starts a refresh animation that was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if(showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content banner again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    /**
     * Cancels any info fetch in progress and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy()
    {
        if(activeInfoTask != null)
        {
            activeInfoTask.cancel(true);
            activeInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions; handled items return true and all others go to the superclass. The
     * goto-current-track case leaves the switch through the inner break when it opens the episode,
     * and otherwise falls through to the "no current track" toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                if(playlist != null && audioService != null)
                {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if(isCurrentTrack && currentIndex != -1)
                    {
                        Intent intent = new Intent(this, Podcast38380_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast38380_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Scroll position and playback state are saved before the playlist is replaced by
                // the expansion.
                this.savePlaybackState();
                this.expandPlaylist();
                String action = this.getAnalyticsEventName();
                String party = this.getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's now-playing text while it has an active track, treating the
            // no_track placeholder as empty, and appends the stream uri. Example: text "Ep 1" and
            // uri u give listening_to("Ep 1") + " " + u. Without an active track the playlist's
            // current episode is described, and the fallback title is used when nothing else
            // yields text.
            case R.id.share:
                String track = "";
                if(audioService != null && audioService.hasActiveTrack())
                {
                    track = audioService.getNowPlayingText();
                    if(track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                    {
                        track = getString(R.string.listening_to, track);
                    }
                    else
                    {
                        track = "";
                    }

                    AudioItem streamItem = audioService.getCurrentItem();
                    if(streamItem != null)
                    {
                        if(track.length() > 0)
                        {
                            track += " ";
                        }
                        track += streamItem.uri;
                    }
                }
                else
                {
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem episode = playlist.getCurrentItem();
                        track = buildNowPlayingText(episode);
                    }
                }

                if(track.length() == 0)
                {
                    String title = ResourceLookup.getName(this, fallbackTitleId);
                    track = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if( audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            // The repeat menu choices pass a null message, so setRepeatMode saves the mode without
            // showing a toast.
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        if(handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        this.savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Fills the track-info dialog from the trackInfo fields, but only while trackInfoShowing is
     * set and the view exists. For the progress dialog it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO)
        {
            if(trackInfoShowing && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null)
                {
                    // A missing title shows the track_has_no_title string instead of a blank line.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text together when the text is non-empty, and hides all
                // three with GONE otherwise so no gap is left.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descHeading != null)
                    {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if(descLine != null)
                    {
                        descLine.setVisibility(View.VISIBLE);
                    }

                    if(descView != null)
                    {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted so it runs after the description has been laid out; scrolling
                            // before layout has no content height to scroll through.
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
                    if(descHeading != null)
                    {
                        descHeading.setVisibility(View.GONE);
                    }

                    if(descLine != null)
                    {
                        descLine.setVisibility(View.GONE);
                    }

                    if(descView != null)
                    {
                        descView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            // Starts the fetch for the item being prepared. Live streams are queried by Downloader
            // unless their uri is the last one that failed; local assets by AssetInfoTask; other
            // uris by StreamInfoTask. Every path ends in showTrackInfo or the posted block that
            // opens the info dialog.
            final AudioItem infoItem = trackInfoItem;
            if(infoItem != null)
            {
                if(infoItem.type.isLiveStream())
                {
                    // A stream that failed last time skips the network and shows title and
                    // description only.
                    boolean getStreamInfo = isNewErrorHtml(infoItem.uri);
                    if(getStreamInfo)
                    {
                        trackInfoItem = infoItem;
                        Downloader.DownloadListener streamHandler = new Downloader.DownloadListener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo)
                            {
                                showTrackInfo(infoItem, streamInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // Records the failing uri so the next attempt for this stream
                                // skips the fetch.
                                lastBadHtml = infoItem.uri;
                                // The downloader follows an error with an empty StreamInfo, which shows the dialog.
                            }
                        };

                        Downloader drt = new Downloader(streamHandler);
                        activeInfoTask = drt;
                        drt.execute(new String[]{infoItem.uri});
                    }
                    else
                    {
                        showTrackInfo(infoItem, StreamInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = infoItem;
                    TrackInfoListener assetHandler = new TrackInfoListener()
                    {
                        // Null tags count as a failure and fall back to showing title and
                        // description only. Otherwise the tag fields fill the dialog, the
                        // description comes from the episode, and the stream-status section is
                        // emptied.
                        @Override
                        public void onTrackInfo(final TrackInfo assetInfo)
                        {
                            // No tags (null) means the file could not be read.
                            if(assetInfo == null)
                            {
                                onFailed(null);
                                return;
                            }
                            activeInfoTask = null;
                            trackInfoItem = null;
                            if(uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = assetInfo.title;
                                        trackInfoAlbum = assetInfo.album;
                                        trackInfoArtist = assetInfo.artist;
                                        trackInfoYear = assetInfo.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = infoItem.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        public void onFailed(Exception e)
                        {
                            showTrackInfo(infoItem, StreamInfo.empty());
                        }
                    };

                    // An asset path is prefixed with the playlist folder when one is set. Example:
                    // folder "pod" and uri "ep1.mp3" open "pod/ep1.mp3".
                    if(infoItem.isAsset())
                    {
                        AssetInfoTask ait = new AssetInfoTask(assetHandler);
                        activeInfoTask = ait;
                        try
                        {
                            String assetPath = infoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }

                            ait.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            activeInfoTask = null;
                            trackInfoItem = null;
                            if(uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(infoItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask srt = new StreamInfoTask(assetHandler);
                        activeInfoTask = srt;
                        srt.execute(new String[]{infoItem.uri});
                    }
                }
            }
            else
            {
                // With no item to fetch, for example after a cancel, the progress dialog is
                // removed. The removal is posted so it runs after this prepare call returns.
                if(uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the in-flight task and item at once, on whatever thread calls it, then on the main
     * thread swaps the progress dialog for the info dialog filled from item and info.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        activeInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields for a stream result. Only the exact StreamInfo.empty() object (or
     * null) takes the title-only path, since the check compares references. Example: show "Show"
     * and song "Song" give the title "Show", two line breaks, "Song". The status block lists
     * online state, listeners, peak, maximum and bitrate on separate lines; artist, album and year
     * are emptied so their rows hide.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        String shout;
        if (info != null && info != StreamInfo.empty())
        {
            String lineSep = System.getProperty("line.separator");

            String desc = info.getSongTitle();
            trackInfoTitle = desc.length() > 0 ? (item.title + lineSep + lineSep + info.getSongTitle()) : item.title;
            shout = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shout = "";
        }

        trackInfoShoutcast = shout;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and it has a current
     * index. supportInvalidateOptionsMenu calls after a connect or a load re-run this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null)
        {
            boolean visible = false;
            if(playlist != null && audioService != null)
            {
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if(isCurrentTrack && currentIndex != -1)
                {
                    visible = true;
                }
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes equal the REQUEST_SET_* values, so a grant maps back to the matching
     * RingtoneManager type for the pending episode. The pending state is cleared afterwards in
     * every case, granted or not and including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * When returning from the stopped state with an expandable playlist, the manager's status
     * decides the refresh: EXPANDED expands again, SAVED reloads with a one-day max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(this.playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Podcast38380_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                this.loadPlaylistWithMaxAge(PLAYLIST_EXPANSION_MAX_AGE);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the restore in onCreate. The dialog scroll is read live from the view only while the
     * dialog is showing; otherwise the key is omitted and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(KEY_LAST_BAD_TRACK_INFO_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, trackInfoShowing);
        if(trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback and cache services and registers the four local receivers that onStop
     * removes. The binding flags stop a second bind while a connection is pending. The cache
     * service is started before it is bound, so it keeps running after this screen unbinds.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound && !cacheBinding)
        {
            cacheBinding = true;

            Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            this.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // Already bound from an earlier start, so only the cache files are pointed at again,
            // which leads to a fresh LOADED broadcast and reconcile.
            if(cacheBound && audioCacheService != null)
            {
                audioCacheService.setCurrentFile(CACHE_FILENAME);
                audioCacheService.preloadFile(CACHE_SNAPSHOT_FILENAME);
            }
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        if(audioCacheReceiver == null)
        {
            IntentFilter audioCacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.callara.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.callara.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.callara.Podcast38380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.callara.Podcast38380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.callara.Podcast38380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.callara.Podcast38380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.callara.Podcast38380.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the reconcile, unbinds the playback service, detaches the cache from the
     * adapter, saves and unbinds the cache, and unregisters the receivers. The adapter is detached
     * before audioCacheService is nulled, so list rows stop reading from a service that is being
     * released.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        boolean isSavingOrExpanding;

        if(playlistExpandable)
        {
            isSavingOrExpanding = Podcast38380_PlaylistManager.isSavingOrExpanding(this);
            if(!isSavingOrExpanding)
            {
                savePlaylist();
            }
        }

        if(cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if(serviceBound || serviceBinding)
        {
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
        {
            adapter.setCacheService((CacheSnapshot)null);
        }

        AudioCacheService.saveCache(this, audioCacheService);

        if(cacheBound)
        {
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if(audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped; setStatusText looks the title view up again when
        // needed, while position updates are skipped while progressBar is null.
        trackTitleView = null;
        progressBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * -1 means the base class found no toolbar colour, and the previous swatch is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusColor)
    {
        if(toolbarColor != -1)
        {
            this.toolbarSwatch = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Applies a repeat mode to the service and the local playlist and stores its enum name under
     * "REPEAT_MODE" in a private preferences file. commit writes synchronously. A non-empty
     * message is shown in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            if(statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Also keeps the text in statusText so it survives recreation. The view is looked up lazily
     * because onStop and playTrack null the cached reference.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up once and reuses it; the text is skipped if the layout has no such
     * view.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME no older than maxAge. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent intent = new Intent("com.callara.Podcast38380.PlaylistManager.action.LOAD", null, this, Podcast38380_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track. A service
     * without a playlist simply takes the new one. A service holding an unrelated playlist is left
     * alone. For the same playlist, the current index is carried over. Example: the service index
     * is -1 but its current item sits at index 5 of the new list, found first with indexOf and
     * then by uri, so index 5 becomes current. If neither search finds it, the new list's index is
     * left as it is.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                if(!servicePlaylist.isEqualTo((Object)playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // carry the service's current track over into the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            currentIndex = newPlaylist.indexOf(current);
                            if(currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's playback state so the rows show the right play or pause
                // state at once.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with repeat OFF and the shuffle mode from getShuffleMode, pass it to the service
     * and rebuild the list. NOT_LOADED falls back to expanding from resources. EXPANDED and
     * ERROR_EXPANDING stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.callara.Podcast38380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist loadedPlaylist;
                // Evaluated before the playlist field is replaced, so it compares the service's
                // playlist with the one that was shown until now.
                boolean shouldStartPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Podcast38380_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshListAdapter();
                    // A loaded playlist is saved back at once; the EXPANDED branch skips this
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if(shouldStartPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    Podcast38380.this.supportInvalidateOptionsMenu();
                }
            }
            else if("com.callara.Podcast38380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("com.callara.Podcast38380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist loadedPlaylist;
                boolean shouldStartPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Podcast38380_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshListAdapter();

                    if(shouldStartPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    Podcast38380.this.supportInvalidateOptionsMenu();
                }
                // Stops the refresh animation even when the manager produced no playlist.
                Podcast38380.this.stopRefreshAnimation();
            }
            else if("com.callara.Podcast38380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do once the playlist is saved
            }
            else if("com.callara.Podcast38380.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if(statusValue != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            Podcast38380.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.callara.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.callara.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the rows, deleting a file of this
     * playlist shows a toast, a loaded cache file of this screen starts a reconcile, and errors
     * with a message are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String uri;

            String action = intent.getAction();
            if("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                }
            }
            else if("com.callara.AudioCache.broadcast.DELETED".equals(action))
            {
                uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if(uri != null && uri.length() > 0)
                {
                    boolean showNotification = false;
                    if(playlist != null && playlist.indexOfUri(uri) != -1)
                    {
                        showNotification = true;
                    }

                    if(showNotification)
                    {
                        Toast.makeText(Podcast38380.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("com.callara.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only this screen's two cache files trigger the reconcile; other files loaded by
                // the shared service are ignored.
                if(filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(CACHE_SNAPSHOT_FILENAME)))
                {
                    cacheRefreshTask = new CacheRefreshTask();
                    if(cacheRefreshTask != null)
                    {
                        cacheRefreshTask.execute(new Void[0]);
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if("com.callara.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast38380.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts, but only while the service holds this playlist; broadcasts
     * about any other playlist return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlaylistPlaying())
            {
                return;
            }

            if("com.callara.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.callara.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while progressBar is null.
                if(progressBar != null)
                {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if("com.callara.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.callara.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Updates the seek bar and time text from the service, then schedules itself again 1000 ms
     * later only while the service is playing, so pausing or stopping ends the loop. A position of
     * -1 is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if( audioService == null || progressBar == null )
            {
                return;
            }

            int position = audioService.getCurrentPosition();
            if(position != -1)
            {
                progressBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
            else
            {
                progressBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if(audioService.isPlaying())
            {
                progressBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Makes index current and asks the service to play it, resuming at the cache service's stored
     * position when that is 0 or more (example: 42000 is sent as SEEK_TO 42000). Nothing is sent
     * unless the adapter has an item at index and the service is bound.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
        {
            item = adapter.getItem(index);
        }

        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callara.extra.TRACK_INDEX", index);

            if(audioCacheService != null)
            {
                int seekPosition = audioCacheService.getPosition(item.uri);
                if(seekPosition >= 0)
                {
                    intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                }
            }

            startService(intent);
            trackTitleView = null;

            // The play intent is reused for the bind, and serviceBinding blocks a second bind from
            // onStart.
            if(!serviceBound)
            {
                serviceBinding = true;
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Supplies the layout the base activity installs, which holds the recycler, the player
     * controls and the ad container.
     */
    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Sets an episode as ringtone, notification sound or alarm sound through SetRingtoneService.
     * It refuses with a toast when external storage is not mounted, there is no playlist or
     * episode, the episode is a live stream, or a ringtone is wanted on a device without
     * telephony. Notification and alarm sounds are allowed on such devices.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        AudioItem item;

        if(!isExternalStorageMounted())
        {
            String typeName = this.getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null)
        {
            item = null;
            if(playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }

            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    String typeName = this.getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    return;
                }

                if(this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int errorId;

        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                errorId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                errorId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                errorId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return this.getString(errorId);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal by back press or an outside tap.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Second step of setting a sound: ensures WRITE_EXTERNAL_STORAGE, then calls setRingtone. The
     * request code is reused as the permission request code so onRequestPermissionsResult can pick
     * the type. With the permission already held it acts at once and clears the pending state;
     * declining the rationale also clears it.
     */
    private void handleRingtonePermission(int requestCode, int itemIndex)
    {
        this.pendingRingtoneType = requestCode;
        this.pendingItemIndex = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast38380.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
        else
        {
            switch(requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingRingtoneType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * From API 23 (M) writing system settings needs an explicit user grant, checked with
     * Settings.System.canWrite; earlier versions need none.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Stores the pending request, then explains the need and on OK opens the system write-settings
     * screen for this package. The answer comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION; Cancel or dismissal clears the pending state.
     */
    private void handleWriteSettingsPermission(final int requestCode, final int index)
    {
        this.pendingRingtoneType = requestCode;
        this.pendingItemIndex = index;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.callara"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Treats the device as able to ring unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager counts as telephony present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean retval = true;

        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            retval = false;
        }

        return retval;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage yields false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Expands the refresh item's action view as the busy indicator. Without the item yet, it only
     * records startProgressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation()
    {
        boolean delayed = true;

        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            delayed = false;
        }

        startProgressWhenReady = delayed;
    }

    /**
     * Collapses the indicator and clears any deferred start, so a later menu creation will not
     * restart it.
     */
    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist, which must be called before startService.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.callara.Podcast38380.PlaylistManager.action.SAVE", null, this, Podcast38380_PlaylistManager.class);
        saveIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast38380_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays. It is seeded
     * with an empty playlist carrying this screen's id, source, modes and item class, and is told
     * to save the result. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.callara.Podcast38380.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast38380_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.id = "Podcast38380/podcast_playlist_33";
        pb.source = Playlist.PlaylistSource.MANUAL;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.itemClassName = "com.callara.Podcast38380_Episode";

        Podcast38380_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38380_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38380_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38380_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38380_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as both row listeners and the cache
     * service (possibly null), or updates the existing one. It then restores the scroll position
     * and consumes a pending autoplay. Because && binds tighter than ||, playback starts when the
     * service is stopped, or when it is paused on a different playlist.
     */
    private void refreshListAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }

        PlaylistAdapter adapter;
        if(recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38380);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
                if(audioCacheService != null)
                {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if(playlist != null && audioService != null)
        {
            if(autoPlayIndex >= 0)
            {
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isCurrentTrack)
                {
                    playTrack(autoPlayIndex);
                }

                // The autoplay request is cleared even when the service state blocked it, so it
                // never fires twice.
                autoPlayIndex = -1;
                playFirstOnConnect = false;
            }
            else if(playFirstOnConnect)
            {
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isCurrentTrack)
                {
                    playTrack(0);
                }

                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode used whenever a playlist is built or reloaded and by the shuffle
     * button.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by savePlaybackState, or to the top when
     * nothing was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            int saveListIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(saveListIndex);
            }
        }
    }

    /**
     * Stores in activity-private preferences the first fully visible row, plus the playlist's
     * playback state name and current index. When no row is fully visible the layout manager
     * returns -1, which is stored as 0.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether or not it is actually playing.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Runs off the main thread to reconcile this playlist's cache entries, and returns whether
     * anything changed. It reads the playlist and cache fields once at the start and checks for
     * cancellation before each episode. onPostExecute, on the main thread, redraws only for an
     * uncancelled result that changed something.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        public CacheRefreshTask() {}

        @Override
        protected Object doInBackground(Object[] parms)
        {
            final Playlist playlist = Podcast38380.this.playlist;
            final AudioCacheService audioCacheService = Podcast38380.this.audioCacheService;
            boolean needsRefreshed = false;
            if(playlist != null && audioCacheService != null)
            {
                // With storage unavailable no cache file can be confirmed, so every downloaded
                // entry is treated as missing its file.
                boolean storageOK = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if(audioService != null)
                {
                    boolean isPlaylistTrack;
                    final AudioItem playingTrack;
                    isPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(isPlaylistTrack)
                    {
                        playingTrack = audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service plays another playlist, isPlaylistTrack is false, so
                        // any PLAYING or STREAMING entry here is set to STOPPED below.
                        playingTrack = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for(int index = 0; index < count; ++index)
                    {
                        if(this.isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if(item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean matchesCurrentTrack = item.isSameAs(playingTrack);

                        if(audioCacheService.containsEntry(uri))
                        {
                            boolean hasValidCacheFile;
                            CacheItem cacheItem;
                            cacheItem = audioCacheService.getItem(uri);
                            // A downloaded flag whose file is missing is cleared. Example: an
                            // entry flagged downloaded whose file path does not exist gets
                            // setFlag(uri, false) and marks the list for a redraw.
                            if(cacheItem.downloaded)
                            {
                                hasValidCacheFile = false;
                                if(storageOK && audioCacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0)
                                {
                                    String cachePath = audioCacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(cachePath);
                                    if(file.exists())
                                    {
                                        hasValidCacheFile = true;
                                    }
                                }

                                if(!hasValidCacheFile)
                                {
                                    audioCacheService.setFlag(uri, false);
                                    needsRefreshed = true;
                                }
                            }
                            else
                            {
                                // An entry in state DOWNLOADED without the flag gets the flag when
                                // its file exists, and is reset to NONE when it does not.
                                if( cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    hasValidCacheFile = false;
                                    if(storageOK && audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0)
                                    {
                                        String cachePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(cachePath);
                                        if(file.exists())
                                        {
                                            hasValidCacheFile = true;
                                        }
                                    }

                                    if(hasValidCacheFile)
                                    {
                                        audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needsRefreshed = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when StorageUtils allows
                            // downloads, and never for local files or live streams.
                            if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isRemote() && !item.type.isLiveStream())
                                {
                                    audioCacheService.download(item.uri, false);
                                }
                            }
                            else
                            {
                                if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistTrack || !matchesCurrentTrack) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                        needsRefreshed = true;
                                    }
                                }
                            }
                        }

                        // The service's current episode gets STREAMING or PLAYING while playing,
                        // or PAUSED while paused; in any other service state it is left alone.
                        if(isPlaylistTrack && matchesCurrentTrack)
                        {
                            AudioCacheService target = null;
                            CacheItem.CacheState newState = CacheItem.CacheState.NONE;

                            if(audioService.isPlaying())
                            {
                                if(audioService.isStreaming())
                                {
                                    target = audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    target = audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if( audioService.isPaused())
                            {
                                target = audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            if( target != null && newState != CacheItem.CacheState.NONE)
                            {
                                target.setStatus(uri, newState);

                                needsRefreshed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound playback service only the file checks run; playback states
                    // are not touched.
                    int count = playlist.size();
                    for(int index = 0; index < count; ++index)
                    {
                        if(this.isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if(item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;

                        if(audioCacheService.containsEntry(uri))
                        {
                            boolean hasValidCacheFile;
                            CacheItem cacheItem;
                            cacheItem = audioCacheService.getItem(uri);
                            if(cacheItem.downloaded)
                            {
                                hasValidCacheFile = false;
                                if(storageOK && audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                {
                                    String cachePath = audioCacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(cachePath);
                                    if(file.exists())
                                    {
                                        hasValidCacheFile = true;
                                    }
                                }

                                if(!hasValidCacheFile)
                                {
                                    audioCacheService.setFlag(uri, false);
                                    needsRefreshed = true;
                                }
                            }
                            else
                            {
                                if( cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    hasValidCacheFile = false;
                                    if(storageOK && audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0)
                                    {
                                        String cachePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(cachePath);
                                        if(file.exists())
                                        {
                                            hasValidCacheFile = true;
                                        }
                                    }

                                    if(hasValidCacheFile)
                                    {
                                        audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needsRefreshed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(playlist != null)
            {
                AudioCacheService acs = audioCacheService;
            }

            return Boolean.valueOf(needsRefreshed);
        }

        /**
         * The result is a Boolean from doInBackground; the redraw happens here because views may
         * only be touched on the main thread.
         */
        @Override
        protected void onPostExecute(Object resultObj)
        {
            Boolean refreshNeeded = (Boolean)resultObj;

            if(!this.isCancelled() && refreshNeeded && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
    
    /**
     * True for a non-null uri that differs from the last failing one. Example: after "u1" failed,
     * checking "u1" gives false and "u2" gives true. Null always gives false.
     */
    private boolean isNewErrorHtml(String html)
    {
        boolean isNew = false;

        if(html != null)
        {
            String lastHtml = lastBadHtml;
            if(lastHtml == null || !html.equals(lastHtml))
            {
                isNew = true;
            }
        }

        return isNew;
    }

    /**
     * Takes the service from the binder's reference. A non-empty service playlist that matches
     * this one is adopted, so both sides share one playlist object and the adapter shows it. An
     * empty or missing one is replaced with this playlist, and an unrelated non-empty one is left
     * alone. A reconcile and any pending autoplay then run, and the menu is rebuilt for the
     * goto-current-track item.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            if(playlist != null && audioService != null)
            {
                Playlist oldPlaylist = audioService.getPlaylist();
                if(oldPlaylist != null && oldPlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(oldPlaylist))
                    {
                        playlist = oldPlaylist;

                        audioService.playerType = 2;
                        audioService.setActive(true);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
                            listAdapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                cacheRefreshTask = new CacheRefreshTask();
                if(cacheRefreshTask != null)
                {
                    cacheRefreshTask.execute(new Void[0]);
                }

                if(autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstOnConnect = false;
                }
                else if(playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            Podcast38380.this.supportInvalidateOptionsMenu();
        }

        // Called when the service's process ends unexpectedly, not on unbindService; only the
        // bound flag is cleared.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Points the newly bound cache service at this screen's files, reactivates the playback
     * service if it holds this playlist, gives the adapter the cache and starts a reconcile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.preloadFile(CACHE_SNAPSHOT_FILENAME);

            if(audioService != null)
            {
                if(playlist != null)
                {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if(playlist.isSamePlaylist(oldPlaylist))
                    {
                        audioService.setActive(true);
                    }
                }
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
                listAdapter.setCacheService(audioCacheService);
            }

            cacheRefreshTask = new CacheRefreshTask();
            if(cacheRefreshTask != null)
            {
                cacheRefreshTask.execute(new Void[0]);
            }
        }

        // Called on an unexpected loss of the cache service; the adapter is detached so rows stop
        // querying it.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheSource = null;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
                listAdapter.setCacheService((CacheSnapshot)null);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast38380_activity_title);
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

    /**
     * Lists the class names of the possible parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * cacheBinding is true from bindService until the matching unbind in onStop, and cacheBound
     * from onServiceConnected until then; onStart uses both to avoid a second bind.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * Each run flips the current-time view between shown and hidden. timeVisible starts false, so
     * the first tick hides the view and the next one shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                int visibility = timeVisible ? TextView.VISIBLE : TextView.INVISIBLE;
                currentTimeView.setVisibility(visibility);

                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Null until onServiceConnected and again after onDestroy; most actions check it before
     * calling the service.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
}
