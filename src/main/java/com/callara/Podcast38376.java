/*
 * Shows a podcast's episode list and controls playback, downloads and ringtone setting through
 * separate services. onCreate either builds the playlist straight from resource arrays or asks the
 * playlist manager service to load or expand it. onStart binds the audio and cache services and
 * registers four local broadcast receivers, and onStop saves the playlist, unbinds the services
 * and unregisters the receivers. The two ServiceConnection callbacks attach the playlist to the
 * audio service, start a CacheRefreshTask and carry out any pending auto-play once a service is
 * available. Broadcasts from the services and the playlist manager replace the shared playlist
 * field or redraw the list, while context-menu and toolbar actions become service intents.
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
import android.content.res.Resources;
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
 * Implements the PlaylistAdapter click and context-menu callbacks, so row taps and long presses on
 * the list come back to onEpisodeClick and populateContextMenu here.
 */
public class Podcast38376 
	extends AndromoActivity 
	implements View.OnClickListener,
	PlaylistAdapter.EpisodeClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * Gates the download and download-and-play entries in populateContextMenu; it is static, so
	 * its value is shared by every instance of this activity.
	 */
	private static boolean downloadAndPlayAllowed;
	
	/**
	 * Shared static helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper andromoHelper = new AndromoActivity.NavigationHelper();
	
	/**
	 * Stays -1 until onCreate fills it from ResourceLookup.getId; it is then passed to
	 * ResourceLookup.getName to build the fallback share text.
	 */
	int themeId = -1;
	private int toolbarColor;
	
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. It is
     * kept in the saved state, and it decides whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; when false the item is removed
     * and refreshItem is left null.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh progress that arrived before the refresh menu item
     * existed; onCreateOptionsMenu replays it through expandRefreshAction.
     */
    private boolean progressWhenReady;
    
	/**
	 * The list on screen. It can be replaced by the audio service's own instance on connect, or by
	 * a loaded or expanded playlist from the playlist manager.
	 */
	private Playlist playlist;
	/**
	 * Last status text set through setStatusText, kept so onSaveInstanceState can restore it after
	 * recreation.
	 */
	private String statusText;
	
	/**
	 * Set by the service connection callbacks; onDestroy clears audioService and onStop clears
	 * cacheService, so every use checks for null.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	
    /**
     * Set before the cache service is started and bound so that onStart does not start and bind it
     * a second time while the connection is still pending; onStop clears it.
     */
    private boolean cacheStarted;
    /**
     * Asks for track 0 to be played once both the playlist and the audio service are ready;
     * onCreate resets it and it is cleared after playing.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
	
	/**
	 * True between cacheConnection's onServiceConnected and either a disconnect or the unbind in
	 * onStop.
	 */
	private boolean cacheBound;
	/**
	 * Each receiver field is non-null only while that receiver is registered with
	 * broadcastManager; onStart registers the null ones and onStop unregisters and clears them.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheRef;
	private CacheRefreshTask cacheRefreshTask;

    /**
     * True while the track info dialog (id 2) is open. It survives recreation through the saved
     * state, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the track info dialog, saved on recreation and
     * restored by a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * These six strings hold the track info dialog's content, so onPrepareDialog can redraw it
     * after recreation. Each section is hidden when its string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose details are being fetched while the progress dialog (id 3) is shown. It is saved
     * as a Parcelable, so a recreated activity can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * Background lookup for pendingItem. It is kept so that cancelling the progress dialog, or
     * onDestroy, can cancel it.
     */
    @SuppressWarnings("rawtypes")
	TrackInfoTask pendingTask;

    /**
     * Uri of the live stream whose last info download reported an error; isNewBadHtml compares
     * against it so that stream is not downloaded again. The download listener's onError writes
     * it.
     */
    volatile String lastBadHtml;

	/**
	 * Default play mode read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One toast reused by setRepeatMode, so quick repeat-button taps replace the shown text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	private int lastPosition = -536870913;
	private int lastDuration = -536870913;

	/**
	 * audioBound and audioBindRequested together keep onStart and playTrack from issuing a second
	 * bind while one is connected or pending; onStop resets both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	/**
	 * Ringtone request waiting on a permission step: the type (1 ringtone, 2 notification, 3
	 * alarm) and the track position. -1 means none is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Each flag gates the matching context-menu action in onContextItemSelected; the ringtone-type
	 * actions do nothing when their flag is false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

    /**
     * Phase of the blink timer: the next tick shows the time label when this is true and hides it
     * when false.
     */
    private boolean timeVisible = false;
    
	/**
	 * Created with the activity, so runnables posted from lookup callbacks run on the thread that
	 * owns the views.
	 */
	private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
	 * -1 means no auto-play was requested.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Binds this screen's playlist to the audio service. If the service has no playlist, it gets
	 * ours. If it already holds the same list, the screen adopts the service's instance, so both
	 * share the current index and state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; the result can be null, and the
			// following check then skips all playlist work.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist means nothing else is loaded, so ours
				// becomes the service's list. A different non-empty list is left alone, so another
				// podcast keeps playing.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
	    			audioService.playerType = 2;
	    			audioService.setActive(true);
				}
				else
				{
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						// Taking the service's object keeps this screen and the service on a
						// single Playlist, so index changes made by the service show up in the
						// rows.
						playlist = audioPlaylist;
		    			audioService.playerType = 2;
		    			audioService.setActive(true);
		    			
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// Starts a cache refresh now that the service's current track and playing state
				// can be read.
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null)
				{
					cacheRefreshTask.execute();
				}
				
				// An explicit track from the launching intent takes priority over the generic
				// pending request for track 0; both clear autoPlayPending afterward.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the options menu, so onPrepareOptionsMenu works out the "go to current
			// track" item's visibility again with the service present.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			audioBound = false;
		}
	};
    
	/**
	 * Hands the cache service to the list adapter, so rows can show download state, and refreshes
	 * the cache entries once the service is bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			// Selects the shared cache data file and preloads this podcast's file. A LOADED
			// broadcast for either file name later triggers another refresh in
			// AudioCacheServiceReceiver.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38376_cache.dat");

			// Marks the audio service active again only when it is playing this same playlist.
			if (audioService != null && playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}
			
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
            	adapter.setCacheService(cacheService);
            }
            
            // A fresh task each time, because an AsyncTask instance can be executed only once.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null)
            {
            	cacheRefreshTask.execute();
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Drops every reference to the cache so rows stop showing download state until the
			// service is bound again.
			cacheBound = false;
			cacheRef = null;
			
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
            	adapter.setCacheService((CacheSnapshot) null);
            }
		}
	};
    
    /**
     * Each tick applies the current phase and then flips it, so the time label alternates between
     * visible and invisible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
    	@Override
    	public void run()
    	{
    		if (timeCurrentView != null)
    		{
	    		timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
	    		timeVisible = !timeVisible;
    		}
    	}
    });
    
    /**
     * Copies the service's playback position to the seek bar and the time label. It posts itself
     * again after 1000 ms only while the service is playing, so it stops on its own once playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (seekBar != null)
			{
				int pos = audioService.getCurrentPosition();
				// A position of -1 means no position is known; the bar is set to -1 and the label
				// shows 0:00 instead of a formatted time.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
				    // The label is looked up lazily, because onStop does not keep views;
				    // findViewById can still return null, which the next check handles.
				    if (timeCurrentView == null)
				    {
				    	timeCurrentView = (TextView) findViewById(R.id.time_current);
				    }
				    if (timeCurrentView != null)
				    {
				    	String text = TimeFormatter.formatTime(pos);
				    	timeCurrentView.setText(text);
				    }
				}
				else
				{
					seekBar.setProgress(pos);
				    if (timeCurrentView == null)
				    {
				    	timeCurrentView = (TextView) findViewById(R.id.time_current);
				    }
				    if (timeCurrentView != null)
				    {
				    	timeCurrentView.setText("0:00");
				    }
				}
				
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Builds a pending intent that makes the audio service play
	// the given track of the playlist.
	static PendingIntent buildPlayPendingIntent(
			Context context, 
			Playlist playlist, 
			int trackIndex, 
			String title, 
			int requestCode)
	{
		// With flags 0, a PendingIntent that matches an earlier one keeps the earlier extras.
		// Callers therefore pass a fresh IdGenerator.nextId() request code, so each
		// download-and-play request carries its own track index.
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		PendingIntent playPendingIntent = PendingIntent.getService(
				context, requestCode, intent, 0);
		return playPendingIntent;
	}
	
	/**
	 * Builds the PLAY intent for the audio service with the track index, player type, optional
	 * playlist id, the playlist manager's preferences prefix and an optional title. It also nests
	 * a pending LOAD intent for the playlist file, giving the receiver of the PLAY intent a way to
	 * have that playlist loaded.
	 */
	private static Intent buildPlayIntent(
			Context context, 
			Playlist playlist, 
			int trackIndex, 
			String title)
	{
		Intent intent = new Intent("com.callara.audio.action.PLAY", 
				null, context, AudioService.class);
		
		intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.callara.extra.PLAYLIST_ID", 
					playlist.id);
		}
		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", 
				Podcast38376_PlaylistManager.getPrefsPrefix());
		
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.callara.extra.TITLE", title);
		}

		Intent loadIntent = Podcast38376_PlaylistManager.createLoadIntent(
				context, "Podcast38376_playlist.json");
		// Each call takes a new request code, so the nested load intent is not merged with one
		// built earlier.
		PendingIntent loadPendingIntent = 
				PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", 
				loadPendingIntent);
		return intent;
	}
	
	/**
	 * Builds share text of the form "title (artist, album, date) uri" and wraps it in the
	 * listening_to string. For example, title "Intro", artist "Ann" and album "Talks" with no year
	 * give "Intro (Ann, Talks) ep1.mp3". An item without a title yields just its uri, and a null
	 * item yields an empty string inside the wrapper.
	 */
	private String buildItemTitle(AudioItem item)
	{
		String itemTitle = "";
		if (item != null)
		{
			String localItemTitle = item.title;
			if (localItemTitle != null && localItemTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// The parenthesis is added only when at least one of artist, album or year is
				// non-empty; the separators depend on which of the three come first.
				if (hasArtist || hasAlbum || hasYear)
				{
					localItemTitle += " (";
					if (hasArtist)
					{
						localItemTitle += artist;
						if (hasAlbum)
						{
							localItemTitle += ", " + album;
						}
						if (hasYear)
						{
							// The year field is parsed as a date and shown abbreviated, with the
							// date only and no time.
							Date date = DateParser.parse(year);
							localItemTitle += ", " + DateUtils.formatDateTime(this, 
									date.getTime(), DateUtils.FORMAT_ABBREV_ALL | 
										DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else
					{
						if (hasAlbum)
						{
							localItemTitle += album;
							if (hasYear)
							{
								Date date = DateParser.parse(year);
								localItemTitle += ", " + DateUtils.formatDateTime(this, 
										date.getTime(), DateUtils.FORMAT_ABBREV_ALL | 
											DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							localItemTitle += DateUtils.formatDateTime(this, 
									date.getTime(), DateUtils.FORMAT_ABBREV_ALL | 
										DateUtils.FORMAT_SHOW_DATE);
						}
					}
					localItemTitle += ")";
				}
				if (localItemTitle.length() > 0)
				{
					localItemTitle += " ";
				}
				localItemTitle += item.uri;
				itemTitle = localItemTitle;
			}
			else
			{
				// Without a title, only the uri is used; an empty or null uri leaves itemTitle
				// empty.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
				{
					itemTitle = item.uri;
				}
			}
		}
		String listeningTo = getString(R.string.listening_to, itemTitle);
		return listeningTo;
	}
	
	// The request type is 1 (ringtone), 2 (notification) or 3 (alarm).
	private void checkRingtonePermission(int ringtoneType, int position)
	{
		// Stores the request first, because the dialog listeners and onRequestPermissionsResult
		// finish it later from these fields.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, a dialog explains the need first; only OK goes
			// on to the real permission request.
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
								// The ringtone type doubles as the permission request code, so
								// onRequestPermissionsResult cases 1 to 3 know which kind of sound
								// to set.
								ActivityCompat.requestPermissions(Podcast38376.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRingtoneType);
								break;
								
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(
					getString(R.string.file_save_permission_request), 
					listener, 
					cancelListener);
			}
			else
			{
				// No rationale is needed, so permission is requested straight away, again with the
				// ringtone type as request code.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		}
		else
		{
			// Permission already granted.
			switch (ringtoneType)
			{
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// The request is finished synchronously here, so the pending fields are cleared to
			// keep later callbacks from acting on it again.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the playlist JSON file, passing a maximum age in
	 * milliseconds. onCreate passes 0 when it is restoring a track info lookup or dialog, and
	 * otherwise 86400000, which is 24 * 60 * 60 * 1000, one day; onRestart uses the same day
	 * value.
	 */
	private void loadPlaylistIfStale(long maxAgeInMillis)
	{
		Intent loadIntent = new Intent(
				"com.callara.Podcast38376.PlaylistManager.action.LOAD", 
				null, this, 
				Podcast38376_PlaylistManager.class);
		loadIntent.putExtra(
				"com.callara.PlaylistManager.extra.FILENAME", 
				"Podcast38376_playlist.json");
		loadIntent.putExtra(
				"com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeInMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the track info fields and opens dialog 2 for an item with optional stream data. The
	 * work is posted to handler because it is called from lookup callbacks; the pending lookup is
	 * cleared first, so later cancels find nothing to cancel.
	 */
	private void showTrackInfo(final AudioItem audioItem, 
			final StreamInfo streamInfo)
	{
        pendingItem = null;
        pendingTask = null;
        if (handler != null)
        {
	        handler.post(new Runnable()
	        {
	        	@Override
	        	public void run()
	        	{
			        removeDialog(3);
	
		            String shoutcastInfo = "";
		        	// Null, or the object returned by StreamInfo.empty() (compared by reference),
		        	// leaves only the item title and an empty stream status section.
		        	if (streamInfo != null && streamInfo != StreamInfo.empty())
		        	{
	        			String lineBreak = System.getProperty("line.separator");
		        			
	        			trackTitle = audioItem.title;
		        		// A non-empty current song title is appended after a blank line, giving
		        		// "Item title", an empty line, then "Song title".
		        		if (streamInfo.getSongTitle().length() > 0)
		        		{
			        		trackTitle += lineBreak;
			        		trackTitle += lineBreak;
			        		trackTitle += streamInfo.getSongTitle();
		        		}
		
		        		// Builds five lines: online or offline (status other than 0 counts as
		        		// online), current and unique listeners, peak listeners, maximum listeners
		        		// and bitrate.
		        		shoutcastInfo += getString(streamInfo.status != 0 ? 
		        				R.string.metadata_status_online:
		        				R.string.metadata_status_offline);
		        		shoutcastInfo += lineBreak;
		
		        		shoutcastInfo += getString(R.string.metadata_current_listeners, 
		        				streamInfo.currentListeners, streamInfo.uniqueListeners);
		        		shoutcastInfo += lineBreak;
		
		        		shoutcastInfo += getString(R.string.metadata_peak_listeners, 
		        				streamInfo.peakListeners);
		        		shoutcastInfo += lineBreak;
		
		        		shoutcastInfo += getString(R.string.metadata_max_listeners, 
		        				streamInfo.maxListeners);
		        		shoutcastInfo += lineBreak;
		
		        		shoutcastInfo += getString(R.string.metadata_bitrate, 
		        				streamInfo.bitrate);
		        	}
		        	else
			        {
		        		trackTitle = audioItem.title;
			        }
		
		        	// Artist, album and year are cleared, so onPrepareDialog hides those sections
		        	// for stream items.
		        	trackArtist = "";
		        	trackAlbum = "";
		        	trackYear = "";
		        	trackShoutcast = shoutcastInfo;
		        	trackDescription = audioItem.description;
			        	
	        		trackInfoScrollY = 0;
			        showingTrackInfo = true;
			        showDialog(2);
			        
			        isNewBadHtml(audioItem.uri);
	        	}
	        });
        }
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing with back or a touch outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener onClickListener, 
			DialogInterface.OnCancelListener onCancelListener)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
    	    .setPositiveButton(android.R.string.ok, onClickListener)
    	    .setNegativeButton(android.R.string.cancel, onClickListener)
    	    .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
	}

	/**
	 * onPrepareDialog uses this to skip downloading stream info for the live stream whose last
	 * download failed. Once onError has stored uri U, U returns false and the dialog opens with
	 * empty stream info.
	 */
	private boolean isNewBadHtml(String inputHtml)
	{
		// Any non-null string that's different
		// from the last bad text we got will return
		// true.
		return 
			inputHtml != null && 
			!inputHtml.equals(lastBadHtml);
	}
	
	/**
	 * Asks the user to grant the system write-settings permission that ringtone changes need. OK
	 * opens the settings page for this package, and onActivityResult then continues into
	 * checkRingtonePermission with the stored type and position; Cancel or dismissal drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	switch (which)
            	{
            		case DialogInterface.BUTTON_POSITIVE:
            			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            			intent.setData(Uri.parse("package:com.callara"));
            			// Request code 50 is handled in onActivityResult.
            			startActivityForResult(intent, 50);
            			break;
            			
            		default:
            		case DialogInterface.BUTTON_NEGATIVE:
            			pendingRingtoneType = -1;
            			pendingTrackIndex = -1;
            			break;
            	}
            }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
        };
        
        showPermissionDialog(getString(R.string.write_settings_permission_request), 
    		listener, cancelListener);
	}
	
	/**
	 * Stores the text so onSaveInstanceState keeps it, then shows it in the track title view when
	 * that view can be found.
	 */
	private void setStatusText(String newStatusText)
	{
		statusText = newStatusText;
		
    	if (trackTitleView == null)
    	{
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null)
    	{
        	trackTitleView.setText(newStatusText);
    	}
	}
	
	/**
	 * Makes the given row the playlist's current track and asks the audio service to play it.
	 * Nothing is sent unless the adapter has an item at that position and the service is
	 * connected; the index is still set on the local playlist.
	 */
	private void playTrack(int position)
	{
		Playlist localPlaylist = playlist;
		if (localPlaylist != null)
		{
			localPlaylist.setCurrentIndex(position);
		}

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(position) : null;
		
		if (trackItem != null && audioService != null)
        {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			
        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callara.extra.TRACK_INDEX", position);
    		if (cacheService != null)
            {
    			// Resumes where the track was left off: a cached position of 0 or more (for
    			// example 42000) is sent as SEEK_TO, while a negative value starts from the
    			// beginning.
    			int pos = cacheService.getPosition(trackItem.uri);
    			if (pos >= 0)
    			{
    				intent.putExtra("com.callara.extra.SEEK_TO", pos);
    			}
            }
        	startService(intent);
        	
            // Drops the cached title view so the next setStatusText looks it up again.
            trackTitleView = null;
			// Binds with the same intent when no connection exists yet, so audioConnection can
			// attach the playlist once it connects.
			if (!audioBound)
			{
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Sends a track to SetRingtoneService as a ringtone, notification or alarm sound, after checks
	 * that each show a toast and stop on failure. The checks run in order: external storage
	 * mounted, playlist present, valid index with an item, not a live stream, and telephony
	 * present when the type is a ringtone.
	 */
	private void setAsRingtone(int position, int type)
	{
		if (!isStorageMounted())
		{
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(type)), 
				Toast.LENGTH_LONG).show();
		}
		else
		{
			// The loop runs once; each break is an early exit after a failed check, and the final
			// break ends it after the service is started.
			while (true)
			{
				if (playlist == null)
				{
					Toast.makeText(this, 
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item == null)
				{
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
					break;
				}
				
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream, 
								getRingtoneTypeName(type)), 
							Toast.LENGTH_LONG).show();
					break;
				}
				
				if (!hasTelephony() && 
						type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, 
							R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					break;
				}
				
				// The service receives the item, the playlist folder and the RingtoneManager type;
				// its RINGTONE_SET or ERROR broadcast arrives at SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
				
				break;
			}
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display label for error toasts. Any value other than the
	 * three types throws IllegalArgumentException; setAsRingtone only passes the three constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		int id;
		switch (type)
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
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(id);
	}

	@Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Podcast38376_activity_title);
    }
	
    @Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}
	
	private static String buildAnalyticsEvent() 
	{
		// Lower-cases the activity type and appends "_event", giving "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screens are listed in a string-array resource rather than fixed in code.
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared navigation helper with the key "material".
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the return from the write-settings screen (request code 50). If the permission is
	 * now granted and a request is still pending, it moves on to the storage permission step;
	 * otherwise the pending request is dropped. Every result is also passed to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Returning from the write settings screen.
			case 50:
				if (canWriteSettings())
				{
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					{
						checkRingtonePermission(pendingRingtoneType, pendingTrackIndex);
					}
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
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
	 * Handles the player control buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		
		int id = v.getId();
		if (id == R.id.play)
		{
			// Play sends the playlist's current index, or 0 when there is no playlist, to the
			// audio service together with the player type.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                startService(intent);
                
		    	buildAnalyticsEvent();
		    	getActivityTitleForAnalytics();
			}
		}
		else
		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else
		if (id == R.id.prev)
		{
			// When the service holds this playlist, previous and next go through the service.
			// Otherwise only the local current index moves and the rows are redrawn, so the
			// highlight changes without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode order = getPlaylistOrder();
			if (order == Playlist.ShuffleMode.SEQUENTIAL)
			{
				order = Playlist.ShuffleMode.SHUFFLE;
				String toastText = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				order = Playlist.ShuffleMode.SEQUENTIAL;
				String toastText = getString(R.string.audio_shuffle_is_off);
			}
		}
		else
		if (id == R.id.indicator_repeat)
		{
			// The repeat button moves on from the playlist's current mode.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			
			String toastString = null;
			// Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// matching toast each time. For example, ONE_TRACK becomes ALL_TRACKS and shows
			// repeating_all_songs. Any other value returns without a change.
			switch (repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					toastString = getString(R.string.repeating_current_song);
					break;
					
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toastString = getString(R.string.repeating_all_songs);
					break;
					
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					toastString = getString(R.string.repeat_is_off);
					break;
					
				default:
					return;
			}
			setRepeatMode(repeatMode, toastString);
			return;
		}
	}

	/**
	 * Runs a context-menu action for one row. populateContextMenu adds each entry with the action
	 * code as group id and the row position as item id, so both are decoded here; item id -1 goes
	 * to the superclass. Pause and stop build a service intent that is started at the end, while
	 * share starts an activity and returns directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		int group = item.getGroupId();
		
		Intent intent = null;
		switch (group)
		{
			// Set as ringtone
			case 1:
				// Each ringtone-type action is gated by its flag. Without write-settings
				// permission it first asks for that, and onActivityResult resumes the flow into
				// checkRingtonePermission.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						checkRingtonePermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			// Set as notification sound
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						checkRingtonePermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
				
			// Set as alarm sound
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						checkRingtonePermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
				
			// Track details
			case 6:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						// Stores the item and opens the progress dialog; onPrepareDialog for id 3
						// then starts the lookup that leads to the track info dialog.
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;
				
			// Share
			case 4:
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
					    	String itemTitle = buildItemTitle(selectedItem);
					        
							// Falls back to the listening_to string built with the name from
							// ResourceLookup when no text could be made.
							if (itemTitle.length() == 0)
							{
								itemTitle = getString(R.string.listening_to, 
										ResourceLookup.getName(this, themeId));
							}
					
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, itemTitle);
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;
				
			// Download
			case 12:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					// Only remote, non-live items can be downloaded. When the cache service is
					// unbound, a DOWNLOAD intent starts it with the uri; otherwise the bound
					// service is called directly. In both cases autoplay is false.
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent(
									"com.callara.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
							downloadIntent.putExtra("com.callara.extra.FROM_URI", 
									selectedItem.uri);
							downloadIntent.putExtra("com.callara.extra.AUTOPLAY", 
									false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.download(
									selectedItem.uri, 
									false);
						}
					}
				}
				break;
				
			// Download and play
			case 11:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
					{
						// A new request code keeps this pending play intent separate from any
						// earlier one, so the cache service can start playback of exactly this
						// track once the download finishes.
						int pendingIntentId = IdGenerator.nextId();
						PendingIntent playIntent = Podcast38376.buildPlayPendingIntent(
								this, 
								playlist, 
								position, 
								selectedItem.title, 
								pendingIntentId);
						if (playIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(
										selectedItem.uri, 
										false, 
										true, 
										playIntent);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.callara.AudioCache.action.DOWNLOAD", 
										null, 
										getApplicationContext(), 
										AudioCacheService.class);
								downloadIntent.putExtra("com.callara.extra.FROM_URI", 
										selectedItem.uri);
								downloadIntent.putExtra("com.callara.extra.AUTOPLAY", 
										true);
								downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", 
										playIntent);
								startService(downloadIntent);
							}
					    	buildAnalyticsEvent();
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
				break;
				
			// Cancel download
			case 13:
				// Cancelling needs the bound cache service; without it the action does nothing.
				if (playlist != null && cacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
				
			// Delete downloaded file
			case 19:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						// Deleting a download works like downloading: it goes through a DELETE
						// intent when unbound, or a direct call when bound.
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent(
									"com.callara.AudioCache.action.DELETE", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
							deleteIntent.putExtra("com.callara.extra.FROM_URI", 
									selectedItem.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteDownload(
									selectedItem.uri);
						}
					}
				}
				break;

			// Play or stream
			case 15:
			case 14:
				// Play (15) and stream (14) both go through playTrack; the cache state decides
				// whether a file or the stream is played.
				playTrack(position);
				
		    	buildAnalyticsEvent();
		    	getActivityTitleForAnalytics();
				
				break;
				
			// Pause
			case 16:
				boolean isCurrent = false;
				// Pause and stop apply only when the service is playing this playlist and this row
				// is its current track; otherwise no intent is built and nothing is sent.
				if (audioService != null && playlist != null)
				{
					isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrentIndex(position);
				}
				if (isCurrent)
				{
					audioService.playerType = 2;
	    			audioService.setActive(true);

	            	intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	        	}
				break;
				
			// Stop
			case 17:
				isCurrent = false;
				if (audioService != null && playlist != null)
				{
					isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrentIndex(position);
				}
				if (isCurrent)
				{
					audioService.playerType = 2;
	    			audioService.setActive(true);

	            	intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        	}
				break;
				
			// Rewind
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean needsUpdate = false;
					
					// Rewinding the current track seeks the player to 0 and also resets its cached
					// position. For another track only the cached position is reset to 0, so the
					// next play starts from the beginning; the rows are redrawn in either case.
					isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrentIndex(position);
					if (isCurrent)
					{
						audioService.playerType = 2;
		    			audioService.setActive(true);

		    			audioService.seekTo(0);
						needsUpdate = true;
						
						if (cacheService != null)
						{
							cacheService.setLevel(playlist.getUri(position), 0);
						}
		        	}
					else
					if (cacheService != null)
					{
						cacheService.setLevel(playlist.getUri(position), 0);
						needsUpdate = true;
					}
						
					if (needsUpdate)
					{
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null)
				        {
				        	adapter.notifyDataSetChanged();
				        }
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		if (intent != null)
		{
			startService(intent);
		}
		
		return true;
	}

	/**
	 * Sets up the list view, restores saved state and gets the playlist. The recycler view and
	 * layout manager are created before refreshList can run, because refreshList needs them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast38376_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
		
        if (themeId == -1)
        {
        	themeId = ResourceLookup.getId(this);
        }
        
	    boolean needExpandPlaylist = false;
	    
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    	// A restored pending lookup means the playlist is reloaded with a maximum age of 0.
	    	if (pendingItem != null)
	    	{
	        	needExpandPlaylist = true;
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
	        	setStatusText(statusText);
	        }

	        progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// Only build the playlist here while the
		// playlist manager is not working on it.
		if (!Podcast38376_PlaylistManager.isLoading(this))
		{
			// Expandable tracks go to the playlist manager, which answers with a PLAYLIST_LOADED
			// or PLAYLIST_NOT_LOADED broadcast. Otherwise the playlist is built here from the
			// resource arrays and shown right away.
			boolean hasAssets = 
				Playlist.isExpandable(this, 
						R.array.Podcast38376_track_types, 
						R.array.Podcast38376_track_files);
			
			playlistExpandable = hasAssets;
			if (hasAssets)
			{
				needRefreshAction = true;
				
		        // 0 when a lookup or the info dialog is being restored, otherwise one day in
		        // milliseconds (86400000).
		        long playlistMaxAge = 
		        	needExpandPlaylist || 
		        	showingTrackInfo ? 
						0 : 
						86400000L;
				loadPlaylistIfStale(playlistMaxAge);
			}
	        else
	        {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id and settings are used in expandPlaylist, so both ways of building
				// give the playlist the same identity.
				builder.id = "Podcast38376/podcast_playlist_29";
				builder = builder.addTracks(this, 
						R.array.Podcast38376_track_files, 
						R.array.Podcast38376_track_titles, 
						R.array.Podcast38376_track_descriptions, 
						R.array.Podcast38376_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getPlaylistOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.callara.Podcast38376_Episode";
				playlist = builder.build();
	        	refreshList();
	        }
		}
		else
		{
	        // While the manager is already loading, the expandable flags are worked out only on a
	        // fresh start, since a recreated activity has them from the saved state; a running
	        // expansion shows the refresh progress.
	        if (savedInstanceState == null)
	        {
				boolean hasAssets = 
					Playlist.isExpandable(this, 
							R.array.Podcast38376_track_types, 
							R.array.Podcast38376_track_files);
				playlistExpandable = hasAssets;
				needRefreshAction = hasAssets;
	        }
	        
	        if (Podcast38376_PlaylistManager.isExpanding(this))
	        {
	        	expandRefreshAction();
	        }
		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			int rotation = display.getRotation();
			lastRotation = rotation;
		}
	}

	/**
	 * Dialog 2 inflates the track info layout and keeps it in trackInfoView, where onPrepareDialog
	 * fills it; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog
	 * whose cancel stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		ProgressDialog progressDialog = null;
		switch (id)
		{
			// Track info
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
		    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
		            });
				dialog = builder.create();
				break;
				
			// Getting track info
			case 3:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only acts when a lookup is running; it then clears the
						// pending item and removes the dialog, so onPrepareDialog will not reuse
						// it.
						if (pendingTask != null)
						{
				        	pendingTask.cancel(true);
				        	pendingTask = null;
				        	
				        	pendingItem = null;
				        	
				        	removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
				
			default:
				return super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Shows share as an always-visible toolbar action when enabled and removes it otherwise. The
	 * refresh item is kept only when needRefreshAction is set, and a progress request made before
	 * the menu existed is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (shareMenuEnabled)
        {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (item != null)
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
        
		if (needRefreshAction)
        {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
        		expandRefreshAction();
			}
        }
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
    public void onDelayedAdLoad()
    {
		super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
  		AdLoader.loadAd(this, adLayout);
    }

	/**
	 * Cancels a running lookup and drops the service reference, so no later callback works with a
	 * finished activity.
	 */
	@Override
	public void onDestroy()
	{
        if (pendingTask != null)
        {
        	pendingTask.cancel(true);
        	pendingTask = null;
        }
        pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Handles toolbar actions. Items that only build an intent have it started at the end, and
	 * items not handled fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		Intent intent = null;
		switch (item.getItemId())
		{
			case R.id.preferences:
	    		intent = new Intent(this, PodcastPreferences.class);
	    		break;
	    		
			case R.id.goto_current_track:
			{
				// Opening the current track uses the same test as onPrepareOptionsMenu: the
				// service holds this playlist and the index is not -1. The playlist is handed to
				// the manager before the episode screen opens.
				boolean isCurrent = false;
				int currentTrack = -1;
				if (playlist != null && audioService != null)
				{
					isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					currentTrack = playlist.getCurrentIndex();
				}
				if (isCurrent && currentTrack != -1)
				{
					intent = new Intent(this, Podcast38376_Episode.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            intent.putExtra("TRACK_INDEX", currentTrack);
		            Podcast38376_PlaylistManager.setCurrentPlaylist(playlist);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
	    		
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
				
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
	    		
			// Menu repeat choices set the mode without a toast and count as handled only when a
			// playlist exists.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.refresh:
				// The scroll position is saved first, so refreshList can bring the list back to it
				// after the expansion.
				saveScrollPosition();
				expandPlaylist();
		    	buildAnalyticsEvent();
		    	getActivityTitleForAnalytics();
				handled = true;
				break;
			
			case R.id.share:
			{
				// Builds share text from the service's now-playing text, skipping the no_track
				// placeholder, followed by the current item's uri. For example, now-playing "Ep 3"
				// and uri "ep3.mp3" give listening_to("Ep 3") + " ep3.mp3". Without an active
				// track, buildItemTitle uses the playlist's current item.
				String itemTitle = "";
				if (audioService != null && audioService.hasActiveTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0)
					{
						if (!nowPlaying.equals(getString(R.string.no_track)))
						{
							itemTitle = getString(R.string.listening_to, nowPlaying);
						}
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (itemTitle.length() > 0)
						{
							itemTitle += " ";
						}
						itemTitle += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						itemTitle = buildItemTitle(playlist.getCurrentItem());
					}
				}
				if (itemTitle.length() == 0)
				{
					itemTitle = getString(R.string.listening_to, 
							ResourceLookup.getName(this, themeId));
				}
		
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, itemTitle);
				
				startActivity(shareIntent);
				
				handled = true;
				break;
			}
		}
		
		if (intent != null)
		{
			startActivity(intent);
			handled = true;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position on every pause, so a reload or recreation can return to the same
	 * row.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		saveScrollPosition();
		
		retainingInstance = false;
	}

	/**
	 * Dialog 2 shows the stored title, or track_has_no_title, and then five sections: artist,
	 * album, year, stream status and description. Each has a heading, a line and a text view that
	 * are shown only when the value is non-empty and set to GONE otherwise. Dialog 3 starts the
	 * lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			// Track info
			case 2:
		        if (showingTrackInfo && trackInfoView != null)
		        {
			        TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
				    if (trackTitle != null)
				    {
				    	String title;
				        if (this.trackTitle != null && this.trackTitle.length() > 0)
				        {
				        	title = this.trackTitle;
				        }
				        else
				        {
				            title = getString(R.string.track_has_no_title);
				        }
				        trackTitle.setText(title);
				    }
	
					View headerView = trackInfoView.findViewById(R.id.artist_heading);
				    View lineView = trackInfoView.findViewById(R.id.artist_line);
	                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	                if (trackArtist != null && trackArtist.length() > 0)
	                {
	    			    if (headerView != null)
	    			    {
	    			    	headerView.setVisibility(View.VISIBLE);
	    			    }
	    			    if (lineView != null)
	    			    {
	    			    	lineView.setVisibility(View.VISIBLE);
	    			    }
	    			    if (textView != null)
	    			    {
	                        textView.setText(trackArtist);
						    textView.setVisibility(View.VISIBLE);
	    			    }
	                }
	                else
	                {
	                	if (headerView != null)
	                	{
						    headerView.setVisibility(View.GONE);
	                	}
	                	if (lineView != null)
	                	{
						    lineView.setVisibility(View.GONE);
	                	}
					    if (textView != null)
					    {
	                        textView.setVisibility(View.GONE);
					    }
	                }
	                
				    headerView = trackInfoView.findViewById(R.id.album_heading);
				    lineView = trackInfoView.findViewById(R.id.album_line);
	                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
	                if (trackAlbum != null && trackAlbum.length() > 0)
	                {
	    			    if (headerView != null)
	    			    {
	    			    	headerView.setVisibility(View.VISIBLE);
	    			    }
	    			    if (lineView != null)
	    			    {
	    			    	lineView.setVisibility(View.VISIBLE);
	    			    }
	    			    if (textView != null)
	    			    {
	                        textView.setText(trackAlbum);
						    textView.setVisibility(View.VISIBLE);
	    			    }
	                }
	                else
	                {
	                	if (headerView != null)
	                	{
						    headerView.setVisibility(View.GONE);
	                	}
	                	if (lineView != null)
	                	{
						    lineView.setVisibility(View.GONE);
	                	}
					    if (textView != null)
					    {
	                        textView.setVisibility(View.GONE);
					    }
	                }
	                
				    headerView = trackInfoView.findViewById(R.id.year_heading);
				    lineView = trackInfoView.findViewById(R.id.year_line);
	                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
	                if (trackYear != null && trackYear.length() > 0)
	                {
	    			    if (headerView != null)
	    			    {
	    			    	headerView.setVisibility(View.VISIBLE);
	    			    }
	    			    if (lineView != null)
	    			    {
	    			    	lineView.setVisibility(View.VISIBLE);
	    			    }
	    			    if (textView != null)
	    			    {
	                        textView.setText(trackYear);
						    textView.setVisibility(View.VISIBLE);
	    			    }
	                }
	                else
	                {
	                	if (headerView != null)
	                	{
						    headerView.setVisibility(View.GONE);
	                	}
	                	if (lineView != null)
	                	{
						    lineView.setVisibility(View.GONE);
	                	}
					    if (textView != null)
					    {
	                        textView.setVisibility(View.GONE);
					    }
	                }
	                
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
	                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	                if (trackShoutcast != null && trackShoutcast.length() > 0)
	                {
	    			    if (headerView != null)
	    			    {
	    			    	headerView.setVisibility(View.VISIBLE);
	    			    }
	    			    if (lineView != null)
	    			    {
	    			    	lineView.setVisibility(View.VISIBLE);
	    			    }
	    			    if (textView != null)
	    			    {
	                        textView.setText(trackShoutcast);
						    textView.setVisibility(View.VISIBLE);
	    			    }
	                }
	                else
	                {
	                	if (headerView != null)
	                	{
						    headerView.setVisibility(View.GONE);
	                	}
	                	if (lineView != null)
	                	{
						    lineView.setVisibility(View.GONE);
	                	}
					    if (textView != null)
					    {
	                        textView.setVisibility(View.GONE);
					    }
	                }
	                
					headerView = trackInfoView.findViewById(R.id.description_heading);
				    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
	                if (trackDescription != null && trackDescription.length() > 0)
	                {
	    			    if (headerView != null)
	    			    {
	    			    	headerView.setVisibility(View.VISIBLE);
	    			    }
	    			    if (lineView != null)
	    			    {
	    			    	lineView.setVisibility(View.VISIBLE);
	    			    }
	    			    if (textView != null)
	    			    {
	                        textView.setText(trackDescription);
						    textView.setVisibility(View.VISIBLE);
	    				    // The scroll is posted so it runs after layout; scrolling before the
	    				    // text has been measured would have no effect.
	    				    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    				    if (scrollView != null)
	    				    {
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
	                	if (headerView != null)
	                	{
						    headerView.setVisibility(View.GONE);
	                	}
	                	if (lineView != null)
	                	{
						    lineView.setVisibility(View.GONE);
	                	}
					    if (textView != null)
					    {
	                        textView.setVisibility(View.GONE);
					    }
	                }
	                    
		        }
				break;
		        
			// Getting track info
			case 3:
				// The item is captured in a final local, because the listeners and posted
				// runnables run after pendingItem may have been cleared.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					Downloader.DownloadListener notify =  new Downloader.DownloadListener()
				    {
						@Override
						public void onStreamInfo(final StreamInfo streamInfo)
						{
					        showTrackInfo(item, streamInfo);
						}

						@Override
						public void onError(String url, int errorCode)
						{
							// Stores the failed uri so isNewBadHtml skips this stream next time.
							lastBadHtml = item.uri;
						}
				    };
				    // Tag lookups for files and assets post their result to handler, which fills
				    // artist, album and year (empty strings when trackInfo is null) and swaps the
				    // progress dialog for dialog 2.
				    TrackInfoListener tagNotify = new TrackInfoListener()
				    {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo)
						{
					        pendingItem = null;
					        pendingTask = null;
					        if (handler != null)
					        {
						        handler.post(new Runnable()
						        {
						        	@Override
						        	public void run()
						        	{
								        removeDialog(3);
						        		trackTitle = item.title;
						        		trackArtist = trackInfo != null ? trackInfo.artist : "";
						        		trackAlbum = trackInfo != null ? trackInfo.album : "";
						        		trackYear = trackInfo != null ? trackInfo.year : "";
						        		trackShoutcast = "";
						        		trackDescription = item.description;
						        		trackInfoScrollY = 0;
								        showingTrackInfo = true;
								        showDialog(2);
						        	}
						        });
					        }
						}
				    };
				    
					// Picks the lookup by item kind: live streams use Downloader for stream status
					// unless the last download for that uri failed, assets use AssetInfoTask on an
					// asset file descriptor, and everything else uses StreamInfoTask on the uri.
					if (item.type.isLiveStream())
					{
						if (isNewBadHtml(item.uri))
						{
							Downloader downloader = new Downloader(notify);
							pendingTask = downloader;
				            downloader.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(tagNotify);
						pendingTask = assetInfoTask;
						try
						{
							String assetPath = item.uri;
							// A non-empty playlist folder prefixes the asset path, so folder
							// "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
							if (null != playlist && null != playlist.folder && 
								!"".equals(playlist.folder))
							{
								assetPath = playlist.folder + "/" + assetPath;
							}
							
							AssetFileDescriptor fd = getAssets().openFd(assetPath);
							assetInfoTask.execute(fd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
					        pendingTask = null;
					        pendingItem = null;
					        
					        if (handler != null)
					        {
						        handler.post(new Runnable()
					        	{
						        	@Override
						        	public void run()
						        	{
								        removeDialog(3);
								        
								        String message = getString(
								        		R.string.error_could_not_load_asset, item.uri);
								        Toast.makeText(getApplicationContext(), 
								        		message, Toast.LENGTH_LONG).show();
								        
                                		showTrackInfo(item, StreamInfo.empty());
						        	}
					        	});
					        }
						}
					}
			        else
			        {
				        StreamInfoTask streamInfoTask = new StreamInfoTask(tagNotify);
				        pendingTask = streamInfoTask;
			            streamInfoTask.execute(item.uri);
			        }
				}
		        else
		        if (handler != null)
		        {
			        handler.post(new Runnable()
		        	{
			        	@Override
			        	public void run()
			        	{
					        removeDialog(3);
					        
					        String message = getString(
					        		R.string.error_no_pending_track_info);
					        Toast.makeText(getApplicationContext(), 
					        		message, Toast.LENGTH_LONG).show();
			        	}
		        	});
		        }
		        break;
		}
	}

	/**
	 * Shows "go to current track" only when the service holds this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean isCurrent = false;
			int currentTrack = -1;
			if (playlist != null && audioService != null)
			{
				isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrack = playlist.getCurrentIndex();
			}
			if (isCurrent && currentTrack != -1)
			{
				item.setVisible(true);
			}
			else
			{
				item.setVisible(false);
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Request codes 1 to 3 come from checkRingtonePermission and map to ringtone, notification and
	 * alarm. On a grant the stored track index is used; the pending fields are cleared afterward
	 * in every case, including denial and other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Ringtone
			case 1:
				if (grantResults.length > 0 && 
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			// Notification sound
			case 2:
				if (grantResults.length > 0 && 
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			// Alarm sound
			case 3:
				if (grantResults.length > 0 && 
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// When returning to an expandable playlist, the ad loader is reset and the manager's
		// stored status decides: EXPANDED expands again, and SAVED reloads the file if it is more
		// than one day old.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus playlistStatus = 
					Podcast38376_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				long playlistMaxAge = 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(playlistMaxAge);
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
		// Marks the activity as being recreated with a retained instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back. The key strings, including "LastBad7Html", must stay
	 * identical in both methods or restored values come back null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog's view only while the dialog is showing;
        // otherwise no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
    	    View scrollView = trackInfoView.findViewById(R.id.scrollview);
    	    if (scrollView != null)
    	    {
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

	/**
	 * Reads the play mode, binds the audio service unless bound or pending, starts and binds the
	 * cache service, and registers four local receivers. Each registration happens only while its
	 * field is null, so a second onStart without onStop does not register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
	        Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
	        bindService(intent, 
	        		audioConnection, 
	        		Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			Intent cacheIntent = new Intent(
					"com.callara.AudioCache.action.START", 
					null, 
					getApplicationContext(), 
					AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(cacheIntent);
	        bindService(cacheIntent, 
	        		cacheConnection, 
	        		Context.BIND_AUTO_CREATE | 
	        		Context.BIND_IMPORTANT);
		}
		else
		if (cacheBound && cacheService != null)
		{
			// When already bound, the same two cache files are selected and preloaded again, as in
			// cacheConnection.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38376_cache.dat");
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(
					"com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction(
					"com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction(
					"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction(
					"com.callara.AudioCache.broadcast.DELETED");
			filter.addAction(
					"com.callara.AudioCache.broadcast.LOADED");
			filter.addAction(
					"com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction(
					"com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
			
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(
					"com.callara.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.callara.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.callara.broadcast.TRACK_CHANGED");
			filter.addAction(
					"com.callara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(
					"com.callara.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.callara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(
					"com.callara.Podcast38376.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.callara.Podcast38376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.callara.Podcast38376.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.callara.Podcast38376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.callara.Podcast38376.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}
	
	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
	 * refresh task, unbinds both services, detaches the adapter from the cache, saves the cache
	 * and unregisters every receiver. Views and the refresh progress are released last.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast38376_PlaylistManager.isBusy(this))
		{
			savePlaylist();
		}
		
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
        	adapter.setCacheService((CacheSnapshot) null);
        }
        
		// The cache is saved before unbinding, while the service reference is still in place;
		// cacheService is cleared only after that.
		AudioCacheService.saveCache(this, cacheService);
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		
		if (cacheReceiver != null)
		{
	        broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null)
		{
	        broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		
		trackTitleView = null;
		seekBar = null;
		
        collapseRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int swatchIndex)
	{
		// -1 is ignored, so an earlier valid color is kept.
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reacts to cache service broadcasts. A status change redraws all rows, a deleted file shows a
	 * toast only when its uri belongs to this playlist, a loaded cache file triggers a new
	 * CacheRefreshTask, and an error shows its message when non-empty.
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
	    	else
	    	if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || 
	    			"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
	    	{
		    	String lookupString = 
		    			intent.getStringExtra(
		    					"com.callara.extra.FROM_URI");
		    	if (lookupString != null && 
		    			lookupString.length() > 0)
		    	{
		    		if (playlist != null)
		    		{
		    			playlist.indexOfUri(lookupString);
		    		}
		    	}
	    	}
	    	else
	    	if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
	    	{
		    	String lookupString = 
		    			intent.getStringExtra(
		    					"com.callara.extra.FROM_URI");
		    	if (lookupString != null && 
		    			lookupString.length() > 0)
		    	{
		    		if (playlist != null)
		    		{
		    			int lookupIndex = playlist.indexOfUri(lookupString);
		    			if (lookupIndex != -1)
		    			{
			    			Toast.makeText(Podcast38376.this, R.string.downloaded_file_deleted, 
			    					Toast.LENGTH_LONG).show();
		    			}
		    		}
		    	}
	    	}
	    	else
	    	if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
	    	{
		    	String filename = intent.getStringExtra("com.callara.extra.FILENAME");
		        if (filename != null)
		        {
					// Only the two cache files this screen asked for start a refresh; loads of
					// other files are ignored.
					if (filename.equals("audio_cache.dat") || 
							filename.equals("Podcast38376_cache.dat"))
					{
						cacheRefreshTask = new CacheRefreshTask();
			            if (cacheRefreshTask != null)
			            {
							cacheRefreshTask.execute();
			            }
				        
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null)
				        {
				        	adapter.notifyDataSetChanged();
				        }
					}
		        }
	    	}
	    	else
	    	if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
	    	{
	    	}
	    	else
	    	if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
	    	{
		    	String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
		        if (message != null && message.length() > 0)
		        {
					Toast.makeText(Podcast38376.this, message, Toast.LENGTH_LONG).show();
		        }
	    	}
	    }
	}
	
	/**
	 * Mirrors audio service broadcasts into the UI. Every broadcast is dropped while the service
	 * holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
            	// Not us, ignore it.
            	return;
            }
            if ("com.callara.broadcast.STATE_CHANGED".equals(action))
            {
	    		String state = intent.getStringExtra("com.callara.extra.STATE");
	    		int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null)
	    		{
	    			adapter.notifyDataSetChanged();
	    		}
            }
            else
            if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
            {
            	// Position updates move the seek bar and the time label only when a seek bar is
            	// present; a missing position extra counts as 0.
            	if (seekBar != null)
            	{
            		int currentPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(currentPosition);
				    if (timeCurrentView == null)
				    {
				    	timeCurrentView = (TextView) findViewById(R.id.time_current);
				    }
				    if (timeCurrentView != null)
				    {
				    	String text = TimeFormatter.formatTime(currentPosition);
				    	timeCurrentView.setText(text);
				    }
            	}
            }
            else
            if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else
            if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.callara.broadcast.ERROR".equals(action))
            {
		    	String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
		        if (message != null)
		        {
        			// Error text from the service replaces the status line under the track title.
        			setStatusText(message);
		        }
            }
	    }
	}
	
	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the playlist field with the
	 * manager's current playlist, reset repeat to OFF, keep the shuffle order, sync it with the
	 * audio service and redraw the list. NOT_LOADED starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
            String action = intent.getAction();
	    	if ("com.callara.Podcast38376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	    	{
	    		// Checked before the playlist field is replaced, because the comparison has to use
	    		// the old list: the service counts as following this screen when it had no list or
	    		// had the same one.
	    		boolean wasSameAudioList = false;
	    		if (audioService != null)
	    		{
	    			Playlist audioPlaylist = audioService.getPlaylist();
		    		if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist))
		    		{
		    			wasSameAudioList = true;
		    		}
	    		}
	    		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	    		Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
	    		Playlist loadedPlaylist = 
	    				Podcast38376_PlaylistManager.getCurrentPlaylist();
	    		if (loadedPlaylist != null)
	    		{
	    			playlist = loadedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncServicePlaylist(playlist);
	    			
					refreshList();
					// A loaded playlist is saved again straight away; the expanded case skips this
					// because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					
					if (wasSameAudioList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
		    		
					supportInvalidateOptionsMenu();
	    		}
	    	}
	    	else
	    	if ("com.callara.Podcast38376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	    	{
	    		expandPlaylist();
	    	}
	    	else
	    	if ("com.callara.Podcast38376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	    	{
	    		boolean wasSameAudioList = false;
	    		if (audioService != null)
	    		{
	    			Playlist audioPlaylist = audioService.getPlaylist();
		    		if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist))
		    		{
		    			wasSameAudioList = true;
		    		}
	    		}

	    		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	    		Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
	    		Playlist loadedPlaylist = 
	    				Podcast38376_PlaylistManager.getCurrentPlaylist();
	    		if (loadedPlaylist != null)
	    		{
	    			playlist = loadedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncServicePlaylist(playlist);
	    			
					refreshList();
					
					if (wasSameAudioList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
		    		
					supportInvalidateOptionsMenu();
	    		}
				
				// The expansion is finished, so the refresh progress is collapsed whether or not a
				// playlist arrived.
				collapseRefreshAction();
	    	}
	    	else
	    	if ("com.callara.Podcast38376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	    	{
	    	}
	    	else
	    	if ("com.callara.Podcast38376.PlaylistManager.broadcast.ERROR".equals(action))
	    	{
	    		String statusString = intent.getStringExtra(
	    				"com.callara.PlaylistManager.extra.STATUS");
	    		if (statusString != null)
	    		{
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus; only ERROR_EXPANDING stops the refresh progress.
					PlaylistStatus playlistStatus = 
							PlaylistStatus.valueOf(statusString);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							collapseRefreshAction();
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
	    	if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action))
	    	{
	    	}
	    	else
	    	if ("com.callara.SetRingtoneService.ERROR".equals(action))
	    	{
	    	}
	    }
	}

	// Brings the cache states of the playlist's tracks in line with
	// the files on storage and with the audio service's current track.
	final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Reads the cache service and playlist fields into locals once, so changes to those fields
		 * while the task runs do not affect the loop. The cancellation check on every iteration
		 * lets onStop's cancel end the work early. The result reports whether any entry changed.
		 */
		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean dataChanged = false;
			
			AudioCacheService cacheService = Podcast38376.this.cacheService;
			Playlist localPlaylist = playlist;
			if (localPlaylist != null && cacheService != null)
			{
				boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
		    	boolean allowMobileDataTransfers = StorageUtils.isDownloadAllowed();
				
				if (audioService != null)
				{
					boolean isOurPlaylist = localPlaylist.isSamePlaylist(audioService.getPlaylist());
					
					AudioItem currentItem = 
							isOurPlaylist ? 
									audioService.getCurrentItem() : 
									AudioItem.empty();
					int trackCount = localPlaylist.size();
					for (int ii = 0; ii < trackCount; ++ii)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem tempItem = localPlaylist.getItem(ii);
						if (tempItem == null)
						{
							continue;
						}
						
						String fileURI = tempItem.uri;
						boolean iscurrentTrack = tempItem.isSameAs(currentItem);

						if (cacheService.containsEntry(fileURI))
						{
							CacheItem centry = cacheService.getItem(fileURI);
							if (centry.downloaded)
							{
								// Missing external storage counts the same as a missing file. A
								// downloaded entry whose file is gone, for example fileName
								// "a.mp3" that no longer exists, loses its downloaded flag.
								boolean removeFromCache = !hasExternalStorage;
								if (!removeFromCache)
								{
									removeFromCache = 
											cacheService == null || 
											centry.fileName == null || 
											centry.fileName.length() == 0 || 
											!new File(cacheService.getFilePath(centry.fileName)).exists();
								}
								if (removeFromCache)
								{
									cacheService.setFlag(fileURI, false);
									dataChanged = true;
								}
							}
							else
							if (centry.state == CacheItem.CacheState.DOWNLOADED)
							{
								// An entry in state DOWNLOADED without the flag is repaired: the
								// flag is set if the file exists, and otherwise the state falls
								// back to NONE.
								boolean hasFile = hasExternalStorage;
								if (hasFile)
								{
									hasFile = 
											cacheService != null && 
											centry.fileName != null && 
											centry.fileName.length() > 0 && 
											new File(cacheService.getFilePath(centry.fileName)).exists();
								}
								
								if (hasFile)
								{
									cacheService.setFlag(fileURI, true);
								}
								else
								{
									cacheService.setStatus(fileURI, CacheItem.CacheState.NONE);
								}
								dataChanged = true;
							}
							
							CacheItem.CacheState state = centry.state;
							// Queued entries are downloaded only when StorageUtils allows
							// downloads, and only for remote, non-live items.
							if (allowMobileDataTransfers && 
									state == CacheItem.CacheState.QUEUED)
							{
	                            if (tempItem.isRemote() && 
	                                !tempItem.type.isLiveStream())
	                            {
									cacheService.download(tempItem.uri, false);
	                            }
							}
							else
							if (state == CacheItem.CacheState.PLAYING || 
									state == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark on anything but the service's
								// current track of this playlist is outdated and becomes STOPPED.
								if (!isOurPlaylist || !iscurrentTrack)
								{
									cacheService.setStatus(fileURI, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
						}
						
						// The current track's state is taken from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused, and left unchanged when
						// stopped.
						if (isOurPlaylist && iscurrentTrack)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									cacheService.setStatus(fileURI, 
											CacheItem.CacheState.STREAMING);
								}
								else
								{
									cacheService.setStatus(fileURI, 
											CacheItem.CacheState.PLAYING);
								}
								dataChanged = true;
							}
							else
							if (audioService.isPaused())
							{
								cacheService.setStatus(fileURI, CacheItem.CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only file state is reconciled. Entries that need
					// no change continue early, so dataChanged is set only after a real update.
					int trackCount = localPlaylist.size();
					for (int ii = 0; ii < trackCount; ++ii)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem tempItem = localPlaylist.getItem(ii);
						if (tempItem == null)
						{
							continue;
						}
						
						String fileURI = tempItem.uri;
						if (cacheService.containsEntry(fileURI))
						{
							CacheItem centry = cacheService.getItem(fileURI);
							if (centry.downloaded)
							{
								boolean removeFromCache = !hasExternalStorage;
								if (!removeFromCache)
								{
									removeFromCache = 
											cacheService == null || 
											centry.fileName == null || 
											centry.fileName.length() == 0 || 
											!new File(cacheService.getFilePath(centry.fileName)).exists();
								}
								if (removeFromCache)
								{
									cacheService.setFlag(fileURI, false);
								}
								else
								{
									continue;
								}
							}
							else
							{
								if (centry.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								boolean hasFile = hasExternalStorage;
								if (hasFile)
								{
									hasFile = 
											cacheService != null && 
											centry.fileName != null && 
											centry.fileName.length() > 0 && 
											new File(cacheService.getFilePath(centry.fileName)).exists();
								}
								
								if (hasFile)
								{
									cacheService.setFlag(fileURI, true);
								}
								else
								{
									cacheService.setStatus(fileURI, CacheItem.CacheState.NONE);
								}
							}
							dataChanged = true;
						}
					}
				}
			}
			else
			if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}
			
			return dataChanged;
		}

		@Override
		protected void onCancelled()
		{
		}
		
		/**
		 * Redraws the rows only when some entry changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean dataChanged)
		{
			if (isCancelled())
			{
				return;
			}
			
			if (dataChanged && recyclerView != null)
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
	 * Shows the refresh progress now if the menu item exists; otherwise it records the request for
	 * onCreateOptionsMenu to replay.
	 */
	private void expandRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Clears a recorded request even when there is no menu item to collapse.
	 */
	private void collapseRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings permission, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	
	private boolean hasTelephony()
	{
		// Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE;
		// setAsRingtone refuses the ringtone type in that case.
		TelephonyManager telephony = 
				(TelephonyManager) getSystemService(
						Context.TELEPHONY_SERVICE);
		if (telephony == null || 
				telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * True only when external storage is in the MEDIA_MOUNTED state.
	 */
	private static boolean isStorageMounted()
	{
		String externalStorageState = Environment.getExternalStorageState();
		boolean mounted =  Environment.MEDIA_MOUNTED.equals(externalStorageState);
		return mounted;
	}
	
	/**
	 * Opens the episode screen for a tapped row; negative positions are ignored. The playlist is
	 * handed to the manager as its current playlist, and the launch goes through
	 * AdLoader.showInterstitial with an ActivityLauncher that wraps the intent.
	 */
	@Override
    public void onEpisodeClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		
		Intent intent = new Intent(this, Podcast38376_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast38376_PlaylistManager.setCurrentPlaylist(playlist);
        
		ActivityLauncher launcher = new ActivityLauncher(this, intent);
        AdLoader.showInterstitial(this, launcher);
	}
	
	/**
	 * Builds the long-press menu for one row. Each entry uses the action code as group id and the
	 * position as item id, which onContextItemSelected decodes. Remote items not yet downloaded
	 * get download, cancel, stream, pause, stop and rewind entries; local or downloaded items get
	 * play, pause, stop, rewind and delete; without the cache service only share can appear.
	 */
	@Override
    public void populateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		
		String menuTitle = null;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menuTitle = item.title;
			menu.setHeaderTitle(menuTitle);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (cacheService != null)
		{
			if (item != null && 
					item.isRemote() && 
					!item.isLocalFile() && 
					!cacheService.isDownloaded(item.uri))
			{
				if (downloadAndPlayAllowed)
				{
					String fileURI = item.uri;
					boolean downloadAndPlayEnabled;
					if (cacheService == null)
					{
						downloadAndPlayEnabled = false;
					}
					else
					{
						CacheItem.CacheState state = cacheService.getStatus(fileURI);
						// Download-and-play and plain download are hidden while the track is
						// queued, downloading, downloaded or playing. Download-and-play is also
						// hidden while it streams, which still leaves plain download available.
						downloadAndPlayEnabled = 
								state != CacheItem.CacheState.QUEUED && 
								state != CacheItem.CacheState.DOWNLOADING && 
								state != CacheItem.CacheState.DOWNLOADED && 
								state != CacheItem.CacheState.PLAYING;
					}
					if (downloadAndPlayEnabled)
					{
						boolean downloadSeparately = 
						cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING;
						if (downloadSeparately)
						{
	        				menu.add(11, 
	        						position, 0, R.string.audio_context_menu_download_and_play);
						}
	        			menu.add(12, 
	        					position, 0, R.string.audio_context_menu_download);
					}
				}

				String fileURI = item.uri;
				boolean canCancel = 
						cacheService != null && 
						cacheService.getStatus(fileURI) == CacheItem.CacheState.DOWNLOADING;
				if (canCancel)
				{
        			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				
				fileURI = item.uri;
				boolean streamable = false;
				if (cacheService != null)
				{
					CacheItem.CacheState streamState = cacheService.getStatus(fileURI);
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					streamable = 
							streamState != CacheItem.CacheState.STREAMING && 
							streamState != CacheItem.CacheState.DOWNLOADING && 
							streamState != CacheItem.CacheState.DOWNLOADED && 
							streamState != CacheItem.CacheState.PLAYING;
				}
				
				if (streamable)
				{
        			menu.add(14, 
        					position, 0, R.string.audio_context_menu_stream);
				}
				
				boolean isCurrent = 
						audioService != null && 
						playlist.isSamePlaylist(audioService.getPlaylist());
				isCurrent = isCurrent && playlist.isCurrentIndex(position);
				
				// For the service's current track, pause needs it to be playing and stop needs
				// playing or paused. Rewind needs a player position above 0; for other tracks it
				// needs a saved cache position above 0.
				if (isCurrent && audioService.isPlaying())
				{
        			menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
				{
        			menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
	        			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				if (cacheService.getPosition(item.uri) > 0)
				{
        			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean isCurrent = 
						audioService != null && 
						playlist.isSamePlaylist(audioService.getPlaylist());
				isCurrent = isCurrent && playlist.isCurrentIndex(position);
            	// This branch reads the playback state stored on the playlist instead of asking
            	// the service. Play is offered unless this is the current track in state Playing,
            	// pause for Playing or Preparing, and stop for any state but Stopped.
            	AudioService.PlaybackState playbackState = playlist.playbackState;
            	boolean canPlay = !isCurrent || 
            			playbackState != AudioService.PlaybackState.Playing;
				if (canPlay)
				{
        			menu.add(15, position, 0, 
        					R.string.audio_context_menu_play);
				}
				
				if (isCurrent)
				{
					boolean canPause = 
							playbackState == 
									AudioService.PlaybackState.Playing|| 
							playbackState == 
									AudioService.PlaybackState.Preparing;
					if (canPause)
					{
	        			menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					
					boolean canStop = 
							playbackState != 
									AudioService.PlaybackState.Stopped;
					if (canStop)
					{
	        			menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					
					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
	        			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
		            if (cacheService.getPosition(item.uri) > 0)
		            {
	        			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		            }
				}
				
				if (item != null && 
						cacheService.isDownloaded(item.uri))
				{
        			menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		
		if (shareEnabled)
		{
        	menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its name under
	 * "REPEAT_MODE" in a private preferences file. commit writes synchronously. A non-empty
	 * toastText is shown through the reused toast, while menu choices pass null and show nothing.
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
		
	    SharedPreferences preferences = getSharedPreferences(
	    		"com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
	    if (preferences != null)
		{
		    SharedPreferences.Editor editor = preferences.edit();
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
	
	private Playlist.ShuffleMode getPlaylistOrder()
	{
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.shuffleMode;
			}
			else
			if (audioService != null)
			{
				order = audioService.getShuffleMode();
			}
			else
			{
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}
	
	private void restoreScrollPosition()
	{
		// Scrolls to the row saved under "listIndex" in this activity's private preferences, or to
		// row 0 when nothing has been saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
	        int index = prefs.getInt("listIndex", 0);
	        if (layoutManager != null)
	        {
	            layoutManager.scrollToPosition(index);
	        }
		}
	}
	
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
	        // Stores the first fully visible row, or 0 when none is fully visible. The playlist's
	        // playback state name and current index are stored alongside it.
	        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (pos == RecyclerView.NO_POSITION)
	        {
	            pos = 0;
	        }
		    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		    if (prefs != null)
		    {
			    SharedPreferences.Editor editor = prefs.edit();
			    if (editor != null)
			    {
		        	editor.putInt("listIndex", pos);
		        	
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
	
	private boolean isPlayingThisPlaylist()
	{
		// Compares playlist identity only, so this is true whenever the service holds this list,
		// whether it is playing, paused or stopped.
		boolean isCurrent = 
				audioService != null && 
				playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist());
		return isCurrent;
	}
	
	// Hands a newly loaded playlist to the audio service, keeping the
	// service's current track selected when it plays the same list.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Both callers assign the loaded list to the playlist field first, so the isEqualTo test
		// compares the service's list with the loaded one. When they differ but are the same
		// playlist, the current index is carried over. The service's index is kept if it still
		// points at the service's current item; otherwise that item is searched for in the loaded
		// list, first as an item and then by uri.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = 
					audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						// The service is playing a different playlist; it keeps that list and
						// nothing is handed over.
						return;
					}
					int newCurrent = servicePlaylist.getCurrentIndex();
					// For example, service index -1 with current item X, and X at index 5 in the
					// loaded list, makes 5 the loaded list's current index; a result that is not a
					// valid index is not applied.
					if (newCurrent == -1 || 
							!AudioItem.areSame(
									servicePlaylist.getItem(newCurrent), 
									audioService.getCurrentItem()))
					{
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null)
						{
							newCurrent = 
									loadedPlaylist.indexOf(serviceTrack);
							if (newCurrent == -1)
							{
								newCurrent = loadedPlaylist.indexOfUri(serviceTrack.uri);
							}
						}
						else
						{
							newCurrent = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(newCurrent))
					{
						loadedPlaylist.setCurrentIndex(newCurrent);
					}
				}
				
				loadedPlaylist.playbackState = 
						audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Creates the adapter on the first call, when cacheService may still be null and the cache
	 * connection supplies it later; later calls only swap the playlist. It then restores the
	 * scroll position and runs a pending auto-play if the service is connected.
	 */
	private void refreshList()
	{
        if (recyclerView == null)
        {
        	return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, 
					this, 
					this, 
					playlist, 
					cacheService, 
					R.layout.podcast_list_row_podcast38376);
	        recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					playlistAdapter.setCacheService(cacheService);
				}
			}
		}
		
		restoreScrollPosition();
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist. For example, track 4 with the service paused on this list is not
				// played, but autoPlayTrack is still reset to -1.
				boolean shouldPlay = 
						audioService.isStopped() || 
						(audioService.isPaused() && !isCurrent);
				if (shouldPlay)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			if (autoPlayPending)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean shouldPlay = 
						audioService.isStopped() || 
						(audioService.isPaused() && !isCurrent);
				if (shouldPlay)
				{
					playTrack(0);
				}
			}
			else
			{
				// With no auto-play request, the method returns before clearing autoPlayPending.
				// When the service is not yet bound, onServiceConnected carries out the request
				// instead.
				return;
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * The SAVE intent carries only the file name, so the playlist is handed to the manager first
	 * as its current playlist for the service to write.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.callara.Podcast38376.PlaylistManager.action.SAVE", 
				null, this, 
				Podcast38376_PlaylistManager.class);
		saveIntent.putExtra(
				"com.callara.PlaylistManager.extra.FILENAME", 
				"Podcast38376_playlist.json");
		Podcast38376_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Registers an empty playlist shell, with the same id and settings as onCreate's builder, as
	 * the manager's current playlist. It then sends the resource array ids, the file name and a
	 * save-after-expanding flag; the result comes back as a PLAYLIST_EXPANDED broadcast, and
	 * meanwhile the refresh progress is shown.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
				"com.callara.Podcast38376.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Podcast38376_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast38376/podcast_playlist_29";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.callara.Podcast38376_Episode";
		Playlist playlist = builder.build();
		Podcast38376_PlaylistManager.setCurrentPlaylist(playlist);
		
		expandIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Podcast38376_track_files);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Podcast38376_track_titles);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Podcast38376_track_descriptions);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Podcast38376_track_types);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", 
				"Podcast38376_playlist.json");
		expandIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(expandIntent);

		expandRefreshAction();
	}
}
