/*
 * Shows a podcast's episode list in a RecyclerView and ties it to two bound services: an audio
 * playback service and a cache service that tracks downloads and saved positions. onCreate either
 * builds the playlist at once from resource arrays or asks the playlist manager service to load a
 * saved JSON copy; the manager replies by local broadcast, and the receiver adopts the manager's
 * current playlist, hands it to the audio service and rebuilds the adapter. onStart binds both
 * services and registers four local receivers, and onStop undoes all of this in reverse and saves
 * state. Context-menu actions encode the action in the group id and the row in the item id, and
 * they route to playback, download, share or ringtone paths. Setting a ringtone passes through
 * write-settings and storage-permission steps, with the pending request held in two fields until
 * it ends. A background CacheSyncTask matches cache entries against files on disk and against the
 * service's playback state.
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

public class Podcast38435 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Preference key, in this activity's private preferences, for the first fully visible row;
     * savePlaybackState writes it and restoreListScroll reads it back.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Managed-dialog id for the track-info result dialog that onCreateDialog builds and
     * onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog id for the indeterminate progress dialog; showing it is what starts the
     * metadata fetch in onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume or
     * drop the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Gates the download and download-and-play entries in populateContextMenu. It is static, so
     * every instance of this activity shares it, and as a boolean field it starts false.
     */
    private static boolean downloadOptionsEnabled;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Last text passed to setTrackTitle; it is saved in the instance bundle and reapplied in
     * onCreate so an error message survives recreation.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;

    private int unsetLeftValue = -536870913;
    private int unsetRightValue = -536870913;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. The caller supplies the request code, and
     * a fresh code keeps Android from returning an earlier PendingIntent whose intent compares
     * equal. The download-and-play menu action hands the result to the cache service so that
     * playback can start after the download.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int position, String title,
                                                 int requestCodeBase)
    {
        Intent intent = buildPlayIntent(context, playlist, position, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCodeBase, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds the explicit PLAY intent for AudioService. It carries the track index, the same
     * player type 2 this activity puts on the service everywhere, the playlist id when a playlist
     * is given, the manager's action prefix and the title when it is non-empty. It also nests a
     * PendingIntent for the manager's load intent on the playlist JSON file, so whoever fires this
     * intent also holds a way to trigger that load.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int position, String title)
    {
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", position);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38435_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.callara.extra.TITLE", title);
        }
        // The nested PendingIntent takes its own request code from IdGenerator rather than the
        // caller's code.
        Intent loadIntent = Podcast38435_PlaylistManager.createLoadIntent(context, "Podcast38435_playlist.json");
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    private String describeTrack(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String trackText = audioItem.title;
            // An empty or missing title means no metadata is shown at all; only the uri, or an
            // empty string, is wrapped.
            if (trackText == null || trackText.length() <= 0)
            {
                trackText = audioItem.uri;
                if (trackText != null && trackText.length() > 0)
                {
                    trackText = audioItem.uri;
                }
                else
                {
                    trackText = "";
                }
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                // The parentheses appear only if at least one of artist, album or date is
                // non-empty; otherwise only a space and the uri follow the title.
                if (hasArtist || hasAlbum || hasDate)
                {
                    trackText += " (";
                    if (hasArtist)
                    {
                        trackText += artist;
                        if (hasAlbum)
                        {
                            trackText += ", " + album;
                        }
                        if (hasDate)
                        {
                            // Dates are parsed from the item's text and shown as an abbreviated
                            // date in the device locale, with no time of day.
                            Date d = DateParser.parse(date);
                            trackText += ", " + DateUtils.formatDateTime
                                    (this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackText += album;
                        if (hasDate)
                        {
                            Date d = DateParser.parse(date);
                            trackText += ", " + DateUtils.formatDateTime
                                    (this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        Date d = DateParser.parse(date);
                        trackText += DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackText += ")";
                }
                if (trackText.length() > 0)
                {
                    trackText += " ";
                }
                trackText += audioItem.uri;
            }
            if (trackText != null)
            {
                text = trackText;
            }
        }

        // The formatted text goes into the listening_to resource, so the return value holds that
        // resource's own words even when the track text is empty.
        String s = getString(R.string.listening_to, text);
        return s;
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; onStart registers it and
     * onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.callara.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist and push it to the service and adapter. NOT_LOADED falls back to expansion,
     * and an ERROR caused by a failed expansion stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.callara.Podcast38435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Taken before the playlist field is replaced: the service counts as playing this
                // list when it has no playlist or holds the same list as the old field. If this
                // ran after the reassignment, the comparison would be made against the new list.
                boolean wasPlaying = ((audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Every loaded playlist starts with repeat OFF, whatever mode setRepeatMode last
                // stored in preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nowPlaying = Podcast38435_PlaylistManager.getCurrentPlaylist();
                if (nowPlaying != null)
                {
                    playlist = nowPlaying;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service's track position onto the new list object before the
                    // adapter is rebuilt, so the current row is marked in the new list.
                    applyServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    // Writes the adopted list back through the manager; savePlaylist also makes it
                    // the manager's current playlist.
                    savePlaylist();
                    if (wasPlaying)
                    {
                        // When the service was playing this list, it is handed the new object
                        // again and tagged with player type 2, the same as in
                        // applyServicePlaylist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so that the go-to-current-track item reflects the
                    // new list.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.callara.Podcast38435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy was usable, so the playlist is rebuilt from the resource arrays;
                // the reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.callara.Podcast38435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for LOADED, except that expandPlaylist already asked the
                // manager to save after expanding, so no save is sent from here.
                boolean wasPlaying = ((audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nowPlaying = Podcast38435_PlaylistManager.getCurrentPlaylist();
                if (nowPlaying != null)
                {
                    playlist = nowPlaying;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager had no current playlist, so the refresh spinner
                // started by expandPlaylist always stops.
                hideRefreshAction();
            }
            else if ("com.callara.Podcast38435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.callara.Podcast38435.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra
                        ("com.callara.PlaylistManager.extra.STATUS");
                if (text != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for text that names
                    // no constant, so the status extra must be an exact enum name.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track position if it plays the same list.
    private void applyServicePlaylist(Playlist nowPlaying)
    {
        if (audioService != null && nowPlaying != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                // When the service's list already counts as equal to the activity's playlist, no
                // index search is needed; only the playback state is copied.
                if (!audioPlaylist.isEqualTo((Object)playlist))
                {
                    // A different list in the service is left alone: the method returns without
                    // handing over the new one.
                    if (!audioPlaylist.isSamePlaylist(nowPlaying))
                    {
                        return;
                    }
                    // The service's own index is trusted only while the item at that index is
                    // still the service's current item; otherwise the item is looked up by
                    // identity, then by uri. Example: a new episode inserted at the top moves the
                    // playing item from index 3 to 4, getItem(3) no longer matches, indexOf finds
                    // 4, and 4 becomes the current index.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame
                            (audioPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = nowPlaying.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = nowPlaying.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // If no position was found, the index is -1 or out of range, and the new list
                    // keeps whatever current index it already had.
                    if (nowPlaying.isValidIndex(index))
                    {
                        nowPlaying.setCurrentIndex(index);
                    }
                }
                // The context menu reads playbackState from the playlist, so the service's state
                // is copied onto the new object before the hand-over.
                nowPlaying.playbackState = audioService.getPlaybackState();
            }
            // Also runs when the service had no playlist at all, so an idle service always
            // receives the list.
            audioService.setPlaylist(nowPlaying);
            audioService.playerType = 2;
        }
    }

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack and onStart
     * use it to decide whether to bind again.
     */
    private boolean audioBound;
    /**
     * Set when bindService is requested and cleared only in onStop, so onStart does not issue a
     * second bind while the first is still pending.
     */
    private boolean audioBinding;
    /**
     * On connect the activity either gives an empty service its playlist or, when the service
     * already plays the same list, takes the service's object so both sides share one instance. It
     * then starts a cache sync and any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // The binder carries a reference to the service; the null check that follows covers a
            // reference that yields null.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this activity's playlist and
                // is marked active.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else
                {
                    // With the same list in the service, the activity adopts the service's object
                    // so indices and state stay in step; a different list in the service is left
                    // as it is.
                    if (playlist.isSamePlaylist(audioPlaylist))
                    {
                        playlist = audioPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // A sync is started here because the current-item and playing states it writes
                // into the cache depend on the service now being known.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }
                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is used
                // once; -1 means no auto-play.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning)
                {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * Starts one row playing. It marks the row current, takes the item from the adapter, gives the
     * service this playlist and sends a play intent with the index. If the cache service has a
     * stored position of 0 or more for the uri, that position goes along as SEEK_TO, so a partly
     * played episode resumes there. Without an adapter item or a service, only the current index
     * changes.
     */
    private void playTrack(int trackIndex)
    {
        AudioItem audioItem = null;
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);

            if (cacheService != null)
            {
                // getPosition returns a negative value when no position is stored, and then the
                // seek extra is left out and the service decides where to start.
                int seekPosition = cacheService.getPosition(audioItem.uri);
                if (seekPosition >= 0)
                {
                    intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                }
            }

            startService(intent);

            // Cleared so that the next setTrackTitle looks up the title view again.
            trackTitleView = null;

            // The service was started by startService above; binding again only when the connected
            // flag is down restores the link after a disconnect.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheBound;
    private boolean cacheBinding;
    private CacheSnapshot cacheListener;
    /**
     * Holds the most recently started sync task; only this one is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * On connect this selects the cache files, gives the adapter the service so it can draw
     * download states, and starts a sync. On disconnect the adapter is detached, while the
     * cacheService field keeps its value.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Uses the shared cache file and preloads this podcast's own file. The LOADED
            // broadcast for either name starts another sync, and onStart repeats this pair when
            // already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38435_cache.dat");

            // Marks the audio service active only when it is playing this activity's list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Drops the adapter's reference so rows stop querying a service that is gone.
            cacheBound = false;
            cacheListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; all start
     * false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * The ringtone group (1 ringtone, 2 notification, 3 alarm) that waits on a permission step, or
     * -1. It is kept across the rationale dialog, the permission prompt and the write-settings
     * screen, and every finishing path sets it back to -1.
     */
    private int pendingRequestGroup = -1;
    /**
     * The row position that goes with pendingRequestGroup, or -1 when nothing is pending.
     */
    private int pendingItemId = -1;
    /**
     * Reloaded from the podcast preferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Sends one episode to SetRingtoneService as a ringtone, notification or alarm sound. External
     * storage must be mounted and the row must hold an item. Live streams are refused, and the
     * ringtone type is refused on devices without telephony. Every refusal shows a long toast, and
     * the result of a send comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            Playlist thePlaylist = playlist;
            if (thePlaylist != null)
            {
                AudioItem audioItem = null;
                if (thePlaylist.isValidIndex(position))
                {
                    audioItem = thePlaylist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String error = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        String error = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The playlist folder goes along with the item so the service can find
                        // where the item lives.
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", thePlaylist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String text = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to label strings used in error toasts. Any other value
     * throws IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type)
    {
        String text = "";

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return text;
    }

    /**
     * Decides both whether the Share entry is added to each row's context menu and whether group 4
     * acts on it.
     */
    private boolean showContextShare = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar Share item instead of pinning it as an
     * always-shown action.
     */
    private boolean showShareAction = true;

    private boolean isNewBadHtml(String html)
    {
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    /**
     * True only for a bound service, a non-empty path and a file present at the service's resolved
     * path. CacheSyncTask calls it on its worker thread.
     */
    private boolean cachedFileExists(final AudioCacheService cacheService, String path)
    {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getFilePath(path)).exists();
    }

    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    private BlinkTimer blinkController = new BlinkTimer(new BlinkRunnable());

    /**
     * Toggles the current-time label for the blink timer. It applies the stored state and then
     * flips it, so with blinkVisible starting false the first run hides the label and the second
     * shows it.
     */
    private class BlinkRunnable implements Runnable
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                int visibility = (blinkVisible) ?
                        View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    }

    /**
     * Refreshes the seek bar and time label from the service. It re-posts itself once a second
     * only while the service reports playing, so a pause or stop ends the loop and something must
     * post it again to restart. It does nothing while there is no service or seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the label then shows 0:00
                    // instead of a formatted time.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.formatTime(pos));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            String defaultTime = "0:00";
                            currentTimeView.setText(defaultTime);
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting through the seek bar runs the next pass on the UI thread one
                        // second later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The running metadata fetch; the progress dialog's cancel and onDestroy cancel it, and the
     * fetch callbacks clear it when they finish.
     */
    private TrackInfoTask metadataTask;
    /**
     * The row item whose info is being fetched; it is saved as a parcelable so a fetch in progress
     * is known after recreation.
     */
    private AudioItem gettingTrackItem;
    /**
     * Uri of the last stream whose info download failed; isNewBadHtml compares against it.
     * Volatile so that a write from the downloader callback is seen by later reads, whichever
     * thread that callback runs on.
     */
    private volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for the track arrays; it decides whether onStop saves and
     * onRestart reloads or re-expands, and it is kept in the instance bundle.
     */
    private boolean playlistExpandable;
    private boolean startFromBeginning;
    private boolean retainingInstance;

    /**
     * Found lazily by id whenever it is first needed, so code that uses it survives layouts where
     * it is absent.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Saves the first fully visible row (or 0) under LIST_INDEX, and the playback state name and
     * current track index of the playlist when there is one. commit writes synchronously, so the
     * values are on disk before onPause returns. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Returns -1 for an empty list or when no row fits wholly on screen; 0 is stored in
            // that case so the restore scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, firstVisible);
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

    /**
     * Set only by onCreateOptionsMenu when refreshNeeded is true; null means the refresh item is
     * not in the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * A spinner request that came before the menu existed; onCreateOptionsMenu replays it, and the
     * flag is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the menu; it is set for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshNeeded;

    /**
     * Shows the refresh progress by expanding the item's action view. If the menu is not built
     * yet, the request is only recorded. Example: expandPlaylist from onCreate runs before the
     * menu exists, so refreshAnimating becomes true and onCreateOptionsMenu calls this again once
     * the item is found.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and clears any request recorded before the menu was
     * built.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Sets the activity's playlist as the manager's current one before starting the save, because
     * the manager reads that static when it handles the intent. The reply comes back as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intentSave = new Intent
                ("com.callara.Podcast38435.PlaylistManager.action.SAVE", null, this,
                        Podcast38435_PlaylistManager.class);
        intentSave.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast38435_playlist.json");
        Podcast38435_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intentSave);
    }

    /**
     * Seeds the manager with an empty playlist carrying the fixed id, shuffle mode, repeat OFF and
     * episode item class. It then asks the manager to fill it from the four track resource arrays
     * and save it to the JSON file. The reply comes back as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intentExpand = new Intent("com.callara.Podcast38435.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast38435_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id as the list built directly in onCreate, so both paths give playlists with
        // one identity.
        builder.id = "Podcast38435/podcast_playlist_59";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38435_Episode";
        Podcast38435_PlaylistManager.setCurrentPlaylist(builder.build());
        intentExpand.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38435_track_files);
        intentExpand.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38435_track_titles);
        intentExpand.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38435_track_descriptions);
        intentExpand.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38435_track_types);
        intentExpand.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38435_playlist.json");
        intentExpand.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentExpand);
        showRefreshAction();
    }

    /**
     * Matches the cache service's entries for every episode against files on disk and against the
     * audio service's current item. doInBackground returns whether any entry changed, and
     * onPostExecute redraws the list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            // Both fields are copied once, so onStop clearing cacheService or a broadcast
            // replacing playlist does not affect a run already under way.
            final AudioCacheService cacheService = Podcast38435.this.cacheService;
            final Playlist playlist = Podcast38435.this.playlist;

            if (playlist != null && cacheService != null)
            {
                boolean fileExists = false;
                // Storage and download permission are read once per run and applied to every item.
                boolean storageOk = StorageUtils.isExternalStorageAvailable();
                boolean streamingOk = StorageUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    // The current item is compared only when the service holds this list;
                    // otherwise it is compared against AudioItem.empty().
                    boolean isCurrent = playlist.isSamePlaylist
                            (audioService.getPlaylist());
                    AudioItem currentAudioItem = (isCurrent) ? audioService.getCurrentItem() :
                        AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (cacheService.containsEntry(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An entry flagged as downloaded whose file is missing, or whose
                                // storage is not available, loses the flag. Example: a user
                                // deletes the file by hand; the flag is cleared and the row
                                // redraws as not downloaded.
                                boolean isKept = cacheItem.downloaded;
                                if (isKept)
                                {
                                    fileExists = (storageOk && cachedFileExists(cacheService, cacheItem.fileName));
                                    if (!fileExists)
                                    {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED state without the flag is settled both ways:
                                    // the flag is set when the file exists, otherwise the state
                                    // goes back to NONE.
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        fileExists = (storageOk && cachedFileExists(cacheService, cacheItem.fileName));
                                        if (fileExists)
                                        {
                                            cacheService.setFlag(uri, true);
                                        }
                                        else
                                        {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live items are submitted for download again
                                // when downloads are allowed; this alone does not mark the run as
                                // changed.
                                if (streamingOk && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                }
                                else
                                {
                                    // A PLAYING or STREAMING state on any item other than the
                                    // service's current one is set to STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!isCurrent || !isCurrentItem)
                                        {
                                            cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state skips the change
                            // mark through continue.
                            if (isCurrent && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    CacheItem.CacheState newState = (audioService.isStreaming()) ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cacheService.setStatus(uri, newState);
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service only the file checks run; continue skips items that
                    // needed no change, so changed is set only after a real update.
                    int count = playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (cacheService.containsEntry(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                boolean isKept = cacheItem.downloaded;
                                if (isKept)
                                {
                                    fileExists = (storageOk && cachedFileExists(cacheService, cacheItem.fileName));
                                    if (!fileExists)
                                    {
                                        cacheService.setFlag(uri, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        fileExists = (storageOk && cachedFileExists(cacheService, cacheItem.fileName));
                                        if (fileExists)
                                        {
                                            cacheService.setFlag(uri, true);
                                        }
                                        else
                                        {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService unusedCache = cacheService;
            }

            return changed;
        }
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked through
     * Settings.System.canWrite; earlier versions need none.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports a phone only when the device's phone type is something other than PHONE_TYPE_NONE,
     * or when no TelephonyManager is available.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Mounted means readable and writable external storage.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Applies audio service broadcasts only while the service holds this list. State changes
     * redraw the rows, position changes move the seek bar and time label, and errors replace the
     * track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying())
            {
                if ("com.callara.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.callara.extra.STATE");
                    intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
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
                        // A missing position extra counts as 0.
                        int pos = intent.getIntExtra
                                ("com.callara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.formatTime(pos));
                        }
                    }
                }
                else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.callara.broadcast.ERROR".equals(action))
                {
                    String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (error != null)
                    {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts. Status changes redraw the rows, a deletion of one of this
     * list's episodes shows a toast, a load of either cache file starts a new sync, and errors
     * show a toast when they carry a message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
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
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1)
                    {
                        Toast.makeText(Podcast38435.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only the two file names this activity loads in cacheConnection start a sync;
                // loads of other files are ignored.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast38435_cache.dat")))
                {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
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
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                {
                    Toast.makeText(Podcast38435.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs when the user returns from the write-settings screen. If the grant is now in place and
     * a request is pending, the ringtone flow continues through requestSetRingtone; otherwise the
     * pending request is dropped. The result always goes on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestGroup != -1 && pendingItemId != -1)
                {
                    requestSetRingtone(pendingRequestGroup, pendingItemId);
                }
            }
            else
            {
                pendingRequestGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Records the pending request and explains why write-settings access is needed. OK opens the
     * system screen for this app's package with REQUEST_WRITE_SETTINGS; Cancel or dismissal clears
     * the pending pair. The package in the uri must equal the app's package name for the screen to
     * show the right app.
     */
    private void requestWriteSettingsAccess(int requestGroup, int itemId)
    {
        pendingRequestGroup = requestGroup;
        pendingItemId = itemId;

        String text = getString(R.string.write_settings_permission_request);
        showPermissionRationale(text,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.callara"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestGroup = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        pendingRequestGroup = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Second permission step for ringtones: WRITE_EXTERNAL_STORAGE. When it is missing, a
     * rationale is shown if the platform asks for one, otherwise the permission is requested at
     * once; either way the group 1–3 is the request code so onRequestPermissionsResult can map it
     * back. When it is granted, the group is mapped to a RingtoneManager type and the item is
     * sent, and the pending pair is cleared.
     */
    private void requestSetRingtone(int requestGroup, int itemId)
    {
        pendingRequestGroup = requestGroup;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String text = getString(R.string.file_save_permission_request);
                showPermissionRationale(text,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestGroup at click time, which still
                                        // holds the group stored when this method began.
                                        ActivityCompat.requestPermissions
                                            (Podcast38435.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlg)
                            {
                                pendingRequestGroup = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions
                    (this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestGroup);
            }
        }
        else
        {
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            switch (requestGroup)
            {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(itemId, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(itemId, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(itemId, ringtoneType);
                    break;
                // An unknown group sets nothing, yet the pending pair is still cleared below.
                default:
                    break;
            }

            pendingRequestGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Handles the player controls. Play gives the service this playlist and plays its current
     * index, or 0 with no playlist. Pause and stop go straight to the service. Previous and next
     * go through the service only while it holds this list; otherwise they just move the
     * playlist's own index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getPlayAction(), null, this,
                            service.getClass());
                    intent.putExtra
                            ("com.callara.extra.TRACK_INDEX", (playlist != null) ?
                                playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getPauseAction(), null, this,
                            service.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getStopAction(), null, this,
                            service.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isCurrentPlaylistPlaying())
                {
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getPrevAction(), null, this,
                            service.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getNextAction(), null, this,
                            service.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastText = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastText = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The switch starts from the playlist's current mode, or OFF without a playlist.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a matching toast.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
     * in the SoundBoardActivity preferences file. A single reused toast shows the message, so
     * quick repeated taps replace its text instead of queueing new toasts; a null or empty message
     * shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            if (toastText != null && toastText.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    private int autoPlayTrack = -1;
    /**
     * -1 until onCreate fills it from ResourceLookup.getId; the share fallbacks pass it to
     * ResourceLookup.getName.
     */
    int toolbarColor = -1;

    @Override
    protected void onToolbarSwatchReady(int swatch, int luminance)
    {
        // A swatch of -1 is ignored, so an earlier colour is kept.
        if (swatch != -1)
        {
            toolbarSwatch = swatch;
        }
    }

    private int toolbarSwatch;

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showPermissionRationale(String title,
        DialogInterface.OnClickListener callback,
        DialogInterface.OnCancelListener cancelCallback)
    {
        new AlertDialog.Builder(this)
            .setMessage(title)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelCallback)
            .create()
            .show();
    }

    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // A missing key scrolls to row 0.
            int firstVisible = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as row-click and context-menu
     * listener. Later calls swap in the current playlist and, only when bound, the cache service,
     * so a bound adapter is never cleared here. Scroll position is then restored and any pending
     * auto-play is run.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter
            	(this, this, this, playlist, cacheService,
            	R.layout.podcast_list_row_podcast38435));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    adapter.setCacheService(cacheService);
                }
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // list, so audio already playing is never interrupted. Example: AutoPlayTrack 2
                // while this list is paused in the service starts nothing, yet the request is
                // still used up.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylistPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startFromBeginning)
            {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylistPlaying))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing requested the method returns before clearing startFromBeginning.
                return;
            }
            startFromBeginning = false;
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean result = audioService != null &&
            playlist != null && playlist.isSamePlaylist
            (audioService.getPlaylist());
        return result;
    }

    /**
     * The list the rows show; loaded, expanded or built lists replace it, and so does the
     * service's own object when the service already holds the same list.
     */
    private Playlist playlist;

    /**
     * Context menu items carry the row position as their item id and the action as their group id,
     * matching the groups added in populateContextMenu. Group 6 opens the track-info progress dialog,
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Playlist thePlaylist = playlist;
        int position = item.getItemId();
        if (position != -1)
        {
            int group = item.getGroupId();
            if (group != 6)
            {
                switch (group)
                {
                    case 1:
                        // A ringtone action first needs write-settings access, then storage
                        // permission inside requestSetRingtone; each step can end the flow.
                        if (canSetRingtone)
                        {
                            if (canWriteSettings())
                            {
                                requestSetRingtone(1, position);
                            }
                            else
                            {
                                requestWriteSettingsAccess(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (canSetNotification)
                        {
                            if (canWriteSettings())
                            {
                                requestSetRingtone(2, position);
                            }
                            else
                            {
                                requestWriteSettingsAccess(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (canSetAlarm)
                        {
                            if (canWriteSettings())
                            {
                                requestSetRingtone(3, position);
                            }
                            else
                            {
                                requestWriteSettingsAccess(3, position);
                            }
                        }
                        break;
                    case 4:
                        if (showContextShare)
                        {
                            Intent intentSend = null;
                            String trackText = "";
                            if (thePlaylist != null)
                            {
                                AudioItem findAudio = thePlaylist.getItem(position);
                                if (findAudio != null)
                                {
                                    trackText = describeTrack(findAudio);
                                    // A fallback built from ResourceLookup.getName with
                                    // toolbarColor is used if the description comes back empty.
                                    if (trackText.length() == 0)
                                    {
                                        trackText = getString(R.string.listening_to,
                                                ResourceLookup.getName(this, toolbarColor));
                                    }
                                    intentSend = new Intent(Intent.ACTION_SEND);
                                    intentSend.setType("text/plain");
                                    intentSend.putExtra(Intent.EXTRA_TEXT, trackText);
                                }
                                else
                                {
                                    trackText = getString(R.string.error_could_not_get_selected_item);
                                    Toast.makeText(this, trackText, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                trackText = getString(R.string.error_no_playlist);
                                Toast.makeText(this, trackText, Toast.LENGTH_LONG).show();
                            }
                            if (intentSend != null)
                            {
                                startActivity(intentSend);
                            }
                        }
                        break;
                    // Download-and-play for a remote, non-live episode. A play PendingIntent with
                    // a fresh request code is passed to the bound cache service, or sent in a
                    // DOWNLOAD intent with AUTOPLAY set when the service is not bound, so playback
                    // begins once the download ends.
                    case 11:
                    {
                        if (thePlaylist != null)
                        {
                            AudioItem findAudio = thePlaylist.getItem(position);
                            if (findAudio != null && findAudio.isRemote() &&
                                    !findAudio.type.isLiveStream())
                            {
                                int requestCodeBase = IdGenerator.nextId();
                                PendingIntent pendingIntent = createPlayPendingIntent
                                    (this, thePlaylist, position, findAudio.title,
                                            requestCodeBase);
                                if (pendingIntent != null)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.startDownload
                                            (findAudio.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent
                                            ("com.callara.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.callara.extra.FROM_URI",
                                            findAudio.uri);
                                        intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                        intent.putExtra("com.callara.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                        startService(intent);
                                    }

                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Plain download with no autoplay, through the bound service when there is
                    // one, otherwise through a started DOWNLOAD intent; live streams and local
                    // items are skipped.
                    case 12:
                    {
                        if (thePlaylist != null)
                        {
                            AudioItem findAudio = thePlaylist.getItem(position);
                            if (findAudio != null && findAudio.isRemote() && !findAudio.type.isLiveStream())
                            {
                                if (cacheService == null)
                                {
                                    Intent intent = new Intent
                                        ("com.callara.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.callara.extra.FROM_URI",
                                        findAudio.uri);
                                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else
                                {
                                    cacheService.download(findAudio.uri, false);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs a bound cache service; without one nothing happens.
                    case 13:
                        if (thePlaylist != null && cacheService != null)
                        {
                            AudioItem findAudio = thePlaylist.getItem(position);
                            if (findAudio != null)
                            {
                                cacheService.cancelDownload(findAudio.uri);
                            }
                        }
                        break;
                    // Stream and Play both go through playTrack, which adds the stored resume
                    // position when there is one.
                    case 14:
                    case 15:
                    {
                        playTrack(position);

                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    // Pause and stop act only on the row that is the current track of the list the
                    // service holds, so a menu left open on another row cannot pause unrelated
                    // audio.
                    case 16:
                        if (audioService != null && thePlaylist != null &&
                                thePlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                        thePlaylist.isCurrentIndex(position))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        if (audioService != null && thePlaylist != null &&
                                thePlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                        thePlaylist.isCurrentIndex(position))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    // Rewind for the playing row seeks the service to 0 and resets the cached
                    // level for its uri. For any other row only the cached level is reset, and
                    // that needs a bound cache service. The rows redraw only when something was
                    // reset.
                    case 18:
                    {
                        if (audioService != null && thePlaylist != null)
                        {
                            boolean rewound = false;
                            if (thePlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                    thePlaylist.isCurrentIndex(position))
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                {
                                    cacheService.setLevel
                                            (thePlaylist.getUri(position), 0);
                                }
                                rewound = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setLevel
                                        (thePlaylist.getUri(position), 0);
                                rewound = true;
                            }
                            if (rewound)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19:
                        if (thePlaylist != null)
                        {
                            AudioItem findAudio = thePlaylist.getItem(position);
                            if (findAudio != null)
                            {
                                if (cacheService == null)
                                {
                                    Intent intent = new Intent
                                        ("com.callara.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.callara.extra.FROM_URI", findAudio.uri);
                                    startService(intent);
                                }
                                else
                                {
                                    cacheService.deleteDownload(findAudio.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (thePlaylist != null)
            {
                AudioItem findAudio = thePlaylist.getItem(position);
                if (findAudio != null)
                {
                    gettingTrackItem = findAudio;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            // Every known group, and group 6, reports the item as handled even when its checks let
            // nothing happen.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores the track-info and refresh state from the bundle, reads the
     * auto-play extra, and then either asks the manager for the playlist or builds it at once. The
     * recycler lookup assumes the layout is in place once super.onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38435_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarColor == -1)
        {
            toolbarColor = ResourceLookup.getId(this);
        }

        boolean shouldLoadMetaData = false;

        if (savedInstanceState != null)
        {
            // A track-info dialog that was open, or a fetch in progress, marks the metadata as
            // needed.
            shouldLoadMetaData = showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
            {
                shouldLoadMetaData = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean
                    ("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean
                    ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;

        // While the manager is already loading or expanding, no new request is sent; the flags are
        // set below and the outcome arrives as a broadcast.
        if (!Podcast38435_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38435_track_types,
                R.array.Podcast38435_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age is 0 when track info is being restored, otherwise 86,400,000 ms,
                // which is 24 hours.
                long maxAge = ((showingTrackInfo || shouldLoadMetaData) ?
                    0L : 86400000L);
                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, and the adapter is attached right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38435/podcast_playlist_59";
                builder = builder.addTracks(this, R.array.Podcast38435_track_files, R.array.Podcast38435_track_titles, R.array.Podcast38435_track_descriptions,
                    R.array.Podcast38435_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.callara.Podcast38435_Episode";
                playlist = builder.build();
                setupRecyclerAdapter();
            }
        }
        else
        {
            // Only on first creation are the flags computed here; after recreation they came from
            // the bundle.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38435_track_types,
                    R.array.Podcast38435_track_files);
            }
            // An expansion already under way gets its spinner shown again.
            if (Podcast38435_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    private int lastRotation = -1;

    /**
     * Builds the two managed dialogs. The track-info view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll. Cancelling the
     * progress dialog cancels any running fetch and removes the dialog, so the next showDialog
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        // Clearing the flag stops onSaveInstanceState from saving the dialog as
                        // open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Pins Share as an always-shown action or removes it. It keeps Refresh only when refreshNeeded
     * is set, grabbing the item and replaying any spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean more = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction)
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

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the extra flag along with the menu.
        boolean result = super.onCreateOptionsMenu(inflater, menu, more);
        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same layout slot used in onCreate.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling here keeps a late fetch callback from trying to show a dialog for a destroyed
        // activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items. Go-to-current-track opens the episode screen for the service's
     * current index. Refresh saves the scroll and re-expands the playlist. The repeat items set
     * the mode without a toast. Share builds a text from what is playing, or from the current row,
     * or from a fallback name. Items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        switch (id)
        {
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Playlist useList = playlist;
                boolean foundTrack = false;
                int index = -1;
                if (useList != null && audioService != null)
                {
                    foundTrack = useList.isSamePlaylist(audioService.getPlaylist());
                    index = useList.getCurrentIndex();
                }
                if (!foundTrack || index == -1)
                {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
                else
                {
                    Intent intent = new Intent(this, Podcast38435_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    // The episode screen reads the playlist from the manager's static, so it is
                    // published before startActivity.
                    Podcast38435_PlaylistManager.setCurrentPlaylist(useList);
                    startActivity(intent);
                    handled = true;
                }
                break;
            }
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent
                            (audioService.getStopAction(), null, this,
                             audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share:
            {
                Intent intentSend = null;
                String shareSubject = "";
                String shareText = "";
                String trackText = "";
                String colonSep = "";
                if (audioService != null && audioService.hasActiveTrack())
                {
                    // The service's now-playing text is used unless it is empty or equals the
                    // no_track string, and the current item's uri is then appended after a space.
                    trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track)))
                    {
                        shareSubject = getString(R.string.listening_to, trackText);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null)
                    {
                        colonSep = (shareSubject.length() > 0) ? " " : "";
                        shareSubject += (colonSep + nowPlaying.uri);
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem findAudio = playlist.getCurrentItem();
                    shareSubject = describeTrack(findAudio);
                }
                // Share always has text: the fallback is built from ResourceLookup.getName with
                // toolbarColor.
                if (shareSubject.length() == 0)
                {
                    trackText = ResourceLookup.getName(this, toolbarColor);
                    shareSubject = getString(R.string.listening_to, trackText);
                }
                shareText = shareSubject;
                intentSend = new Intent(Intent.ACTION_SEND);
                intentSend.setType("text/plain");
                intentSend.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intentSend);
                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved on every pause, so the scroll position and track index survive the activity being
        // killed in the background.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Returns SEQUENTIAL, which every playlist built or loaded in this class receives.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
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
     * Fills the dialogs each time they are shown. For track info, each of the five sections hides
     * its heading, divider and text when its value is empty. For progress, the fetch is chosen by
     * item type: stream info for live streams, and file tags for assets or remote files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String positive = getString(R.string.track_has_no_title);
                        String text = (trackTitle != null && trackTitle.length() > 0) ?
                            trackTitle : positive;
                        textView.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is restored after layout through post, because before
                                // layout the description height is unknown and scrollTo would be
                                // cut short.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo
                                            (0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS:
            {
                final AudioItem track = gettingTrackItem;
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        // A stream whose last info download failed is not fetched again; an empty
                        // StreamInfo is shown instead.
                        if (isNewBadHtml(track.uri))
                        {
                            gettingTrackItem = track;
                            Downloader.DownloadListener dialogCallback = new Downloader.DownloadListener()
                            {
                                public void onStreamInfo(StreamInfo data)
                                {
                                    showTrackInfo(track, data);
                                }

                                public void onError(String url, int errorCode)
                                {
                                    // Records the failed uri only; the progress dialog stays up
                                    // until the user cancels it.
                                    lastBadHtml = track.uri;
                                }
                            };
                            Downloader downloader = new Downloader(dialogCallback);
                            metadataTask = downloader;
                            downloader.execute(track.uri);
                        }
                        else
                        {
                            StreamInfo streamInfo = StreamInfo.empty();
                            showTrackInfo(track, streamInfo);
                        }
                    }
                    else
                    {
                        gettingTrackItem = track;

                        TrackInfoListener dialogCallback = new TrackInfoListener()
                        {
                            public void onTrackInfo(final TrackInfo data)
                            {
                                metadataTask = null;
                                gettingTrackItem = null;

                                // The handler was created on the UI thread with the activity, so
                                // posting moves the dialog swap onto that thread whatever thread
                                // the callback arrives on.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackTitle = track.title;
                                            trackShoutcast = "";
                                            // Null tag data gives empty artist, album and year,
                                            // which hides those sections.
                                            trackArtist = (data != null) ? data.artist : "";
                                            trackAlbum = (data != null) ? data.album : "";
                                            trackYear = (data != null) ? data.year : "";
                                            trackDescription = track.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (track.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(dialogCallback);
                            metadataTask = assetTask;
                            String filename = null;
                            try
                            {
                                filename = track.uri;
                                // Assets are opened under the playlist folder when it is set.
                                // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                // openFd throws IOException for missing assets and for assets
                                // stored compressed.
                                String rootFolder = playlist.folder;
                                if (rootFolder != null && !"".equals(rootFolder))
                                {
                                    filename = rootFolder + "/" + filename;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                assetTask.execute(descriptor);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS);
                                            String text = getString(R.string.error_unable_to_get_track_info);
                                            Toast.makeText(Podcast38435.this, text,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Any non-asset, non-live item has its tags read from its uri.
                            StreamInfoTask streamTask = new StreamInfoTask(dialogCallback);
                            metadataTask = streamTask;
                            streamTask.execute(track.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                String text = getString(R.string.error_unable_to_get_track_info);
                                Toast.makeText(Podcast38435.this, text,
                                    Toast.LENGTH_LONG).show();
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

    /**
     * Shows go-to-current-track only when the service holds this list and that list has a current
     * index, using the same test as the handler.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (gotoTrack != null)
        {
            Playlist useList = playlist;
            boolean foundTrack = false;
            int index = -1;
            if (useList != null && audioService != null)
            {
                foundTrack = useList.isSamePlaylist(audioService.getPlaylist());
                index = useList.getCurrentIndex();
            }
            gotoTrack.setVisible(foundTrack && (index != -1));
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * The request code is the ringtone group that requestSetRingtone passed. On a grant the
     * pending row is sent with the matching type; an empty result array, which comes when the
     * prompt is interrupted, counts as a denial. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        boolean granted;
        int ringtoneType;
        switch (requestCode)
        {
            case 1:
                granted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    granted = true;
                }
                if (granted)
                {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(pendingItemId, ringtoneType);
                }
                break;
            case 2:
                granted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    granted = true;
                }
                if (granted)
                {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(pendingItemId, ringtoneType);
                }
                break;
            case 3:
                granted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    granted = true;
                }
                if (granted)
                {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(pendingItemId, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestGroup = -1;
        pendingItemId = -1;
    }

    /**
     * Back from being stopped, an expandable playlist is re-expanded when the manager's status is
     * EXPANDED, or reloaded with a 24-hour maximum age when it is SAVED; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Podcast38435_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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
        // Set during a configuration-change retain and cleared in onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog's contents and open state, the pending fetch item, the last
     * failed stream uri, the refresh flags, expandability and the status text. The dialog's scroll
     * offset is read live from its view only while it is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollLayout != null)
            {
                trackInfoScrollY = scrollLayout.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service without starting it, and both starts and binds the cache service
     * with BIND_IMPORTANT, so the cache service keeps running after onStop unbinds. The binding
     * flags stop a second bind while one is pending. Each receiver is created and registered only
     * when its field is null, so repeated starts do not double-register.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent intent = new Intent("com.callara.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent intent = new Intent
                ("com.callara.AudioCache.action.START", null, getApplicationContext(),
                AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // Already bound, so the file selection from cacheConnection is repeated here.
            if (cacheBound && cacheService != null)
            {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast38435_cache.dat");
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter
                ("com.callara.Podcast38435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast38435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38435.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the sync, unbinds the audio
     * service, detaches the adapter, saves and unbinds the cache service, and unregisters all four
     * receivers. Views are forgotten and the refresh spinner is hidden so the next start begins
     * clean.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Podcast38435_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheService(null);
        }

        // Runs before cacheService is cleared below, and receives null when the service was never
        // bound.
        AudioCacheService.saveCache(this, cacheService);

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title doubles as its analytics name.
        String id = getString(R.string.Podcast38435_activity_title);
        return id;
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
        // Parent activity class names come from a string-array resource.
        String[] parentList = getResources().getStringArray
                (R.array.activity_000_classes);
        return parentList;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // navigationHelper decides whether the parent screen can be reached.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // This layout must contain the recycler, the ad layout and the time and title views that
        // are looked up by id.
        setContentView(R.layout.audio_main);
    }

    /**
     * The track-info fields below are filled by the fetch callbacks, displayed by onPrepareDialog
     * and carried through the instance bundle.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Always gives "podcast_event".
     */
    private static String buildEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved playlist JSON if it is no older than maxAgeMillis; the
     * reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent
            ("com.callara.Podcast38435.PlaylistManager.action.LOAD", null, this,
            Podcast38435_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
            "Podcast38435_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the text for onSaveInstanceState first, so it is kept even when the title view is
     * missing from the layout.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Opens the episode screen for a tapped row, publishing the playlist through the manager's
     * static, and launches it through the ad loader's interstitial. Negative positions, such as
     * RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onEpisodeClick(int position)
    {
        if (position >= 0)
        {
            Intent intent = new Intent(this, Podcast38435_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast38435_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds the menu for one row; only the header and Share appear without a bound cache service.
     * A remote, non-live episode that is not downloaded gets download, cancel, stream, pause, stop
     * and rewind entries that depend on its cache state. Every other row gets play, pause, stop,
     * rewind and delete based on the playlist's playbackState. Each entry uses the row as item id
     * and the action as group id.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null)
            {
                boolean isCurrentItem = true;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream() &&
                        !cacheService.isDownloaded(audioItem.uri))
                {
                    if (downloadOptionsEnabled)
                    {
                        String uri = audioItem.uri;
                        boolean canDownload = false;
                        CacheItem.CacheState state;
                        if (cacheService != null)
                        {
                            state = cacheService.getStatus(uri);
                            // Download is offered only for a state other than QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING, and download-and-play is also dropped while
                            // the item streams.
                            canDownload = (state != CacheItem.CacheState.QUEUED &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING);
                        }
                        if (canDownload)
                        {
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = audioItem.uri;
                    boolean canCancelDownload = (cacheService != null &&
                            cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
                    if (canCancelDownload)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = audioItem.uri;
                    boolean canStream = false;
                    CacheItem.CacheState streamState;
                    if (cacheService != null)
                    {
                        streamState = cacheService.getStatus(streamUri);
                        // Stream is offered for a state other than STREAMING, DOWNLOADING,
                        // DOWNLOADED or PLAYING.
                        canStream = (streamState != CacheItem.CacheState.STREAMING &&
                                streamState != CacheItem.CacheState.DOWNLOADING &&
                                streamState != CacheItem.CacheState.DOWNLOADED &&
                                streamState != CacheItem.CacheState.PLAYING);
                    }
                    if (canStream)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is current only when the service holds this list and the row is that
                    // list's current index; a null service makes it not current, which also keeps
                    // the later service calls from running.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) ||
                            !playlist.isCurrentIndex(position))
                    {
                        isCurrentItem = false;
                    }
                    if (isCurrentItem && audioService.isPlaying())
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getPosition(audioItem.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) ||
                            !playlist.isCurrentIndex(position))
                    {
                        isCurrentItem = false;
                    }
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is hidden only when the row is current and the playlist's state is
                    // Playing.
                    if (!isCurrentItem || playbackState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem)
                    {
                        // Pause also appears while the track is still Preparing, and Stop for any
                        // state other than Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getPosition(audioItem.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (audioItem != null && cacheService.isDownloaded(audioItem.uri))
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (showContextShare)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Finishes a stream-info fetch: the fetch state is cleared at once, and the dialog swap is
     * posted to the UI thread. With real stream info the title gets the current song after a blank
     * line, and the stream section lists status, listeners and bitrate. Example: title "Live" and
     * song "Tune" give "Live", an empty line, then "Tune".
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo streamInfo)
    {
        metadataTask = null;
        gettingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcast = "";

                    // Null or empty info shows only the item's title, which leaves the stream
                    // section empty and hidden.
                    if (streamInfo == null || streamInfo == StreamInfo.empty())
                    {
                        trackTitle = track.title;
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            trackTitle = track.title +
                                newLine + newLine + streamInfo.getSongTitle();
                        }
                        else
                        {
                            trackTitle = track.title;
                        }
                        // A status other than 0 counts as online.
                        shoutcast += getString((streamInfo.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                        shoutcast += newLine +
                            getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners) +
                            newLine + getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners) +
                            newLine + getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners) +
                            newLine + getString(R.string.metadata_bitrate,
                            streamInfo.bitrate);
                    }

                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

}
