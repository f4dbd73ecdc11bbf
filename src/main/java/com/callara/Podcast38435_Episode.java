/*
 * Shows one podcast episode from a shared playlist and lets the user play, stream, download or
 * delete it. The activity binds to AudioService for playback and to AudioCacheService for download
 * state and saved positions, and listens through a LocalBroadcastManager for playback, position,
 * track, download and cache broadcasts that refresh the status text, seek bar, play/pause buttons
 * and menu items. showTrack is the central repaint: it sets trackIndex and redraws every view for
 * that playlist item. onStart binds both services and registers the three receivers, and onStop
 * saves the cache, unbinds and unregisters them. Service references are therefore null while the
 * activity is stopped, and each use checks for null first.
 */
package com.callara;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callara.CacheItem.CacheState;

import java.util.Date;

public class Podcast38435_Episode extends AndromoActivity
{
	/**
	 * -1 means not yet looked up; onCreate resolves it once through ResourceLookup, and showTrack
	 * passes it back to ResourceLookup.getName.
	 */
	int themeIndex = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown. It changes only in
	 * showTrack when the item exists, is saved under "Track" in onSaveInstanceState, and is
	 * compared with the service's current index to decide whether a broadcast concerns this
	 * screen.
	 */
	private int trackIndex = -1;
	/**
	 * Taken from Podcast38435_PlaylistManager; when the audio service already holds a playlist
	 * that isSamePlaylist reports as equal, the service's instance replaces it so both sides share
	 * one current index and state.
	 */
	private	Playlist playlist = null;
	/**
	 * The four menu items are cached in onCreateOptionsMenu and stay null until the menu is first
	 * inflated, so updateGotoItem and updateMenuItems skip them before then.
	 */
	private MenuItem gotoCurrentItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;
	/**
	 * Read only in onCreateOptionsMenu: true pins the share item to the toolbar with its icon,
	 * false removes the item from the menu.
	 */
	private boolean showShareOption = true;
	
	/**
	 * Mode used by the play button and the context "Play" item; onStart reloads it from
	 * PodcastPreferences each time, so STREAM only applies until the first onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Set when a bind has been requested but onServiceConnected has not run yet, so onStart does
	 * not issue a second bind; onStop clears it together with the bound flag.
	 */
	private boolean audioServicePending = false;
	private boolean audioServiceBound = false;
	/**
	 * Null until onServiceConnected delivers the instance and again after onStop or
	 * onServiceDisconnected.
	 */
	private AudioService audioService = null;
	private AudioServiceReceiver audioReceiver = null;
	private FileDownloaderReceiver downloaderReceiver = null;
	
	/**
	 * Same role as audioServicePending, for the cache service bind started in onStart.
	 */
	private boolean cacheServicePending = false;
	
	private boolean cacheServiceBound = false;
	private AudioCacheService cacheService = null;
	private AudioCacheServiceReceiver cacheReceiver = null;
	
	/**
	 * View references are looked up lazily by the helpers below; onStop resets statusText and
	 * seekBar to null so the next start finds them again.
	 */
	private TextView statusText = null;
	private ProgressBar downloadProgress = null;
	private SeekBar seekBar = null;
	private TextView timeCurrentText = null;
	private TextView timeTotalText = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private View buttonsView = null;
	/**
	 * Flipped on each blinkController tick to alternate the current-time text between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible;
	
	/**
	 * Created on the main thread with the activity, so the delayed status restore posted after a
	 * deletion runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Tint for the control icons and texts; the initial value stays until applyAccentColor finds a
	 * toolbar theme text colour or receives a title colour from the toolbar swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Static and read in onPrepareOptionsMenu and onCreateContextMenu; while false the download,
	 * cancel and delete toolbar items are hidden there and the two download context items are not
	 * offered.
	 */
	private static boolean downloadEnabled = false;
	
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
	 * for the "material" key.
	 */
	private static NavigationHelper parentReachability = new NavigationHelper();

    @Override
    public String[] getParentClassNamesArray() {
        // Gives the base activity the class names listed in the activity_000_classes array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
	@Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() 
    { 
    	return true;
    }

    @Override
    protected boolean isParentReachable() { return parentReachability.isReachable(this, "material"); }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The base onCreate runs first so the content view exists before the findViewById calls
		// below.
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast38435_activity_title);
		
		// The control bar is a ViewStub that is given the episode_controls layout before
		// inflating; setInflatedId(View.NO_ID) leaves the inflated root with the id from its own
		// layout.
		final ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.episode_controls);

			controlStub.setInflatedId(View.NO_ID);

			View controlView = controlStub.inflate();
			// If inflation produced no view, the stub is hidden so it takes no space.
			if (controlView == null)
				controlStub.setVisibility(View.GONE);
		}
		// The buttons are looked up only after the stub is inflated because they live inside the
		// inflated controls; registering the context menu on play, pause and their container lets
		// a long press open the playback menu.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		// Resolved once per instance; the lookup result is later turned back into a name by
		// showTrack.
		if (themeIndex == -1)
			themeIndex = ResourceLookup.getId(this, "com.callara.Podcast38435");

		// On recreation the saved track index is read back; it is shown here only when a playlist
		// is already present, otherwise onStart shows it once the playlist is fetched.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		// Without a restored index, the track comes from the launching intent's TRACK_INDEX extra,
		// and the current playlist is fetched from the playlist manager first.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38435_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // Allow hardware volume buttons to control media playback volume
		// Passing -1 makes applyAccentColor derive the tint from the toolbar theme's text colour.
		applyAccentColor(-1);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad load from onCreate when the base class signals a delayed ad load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38435_activity_title);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Items are kept so onPrepareOptionsMenu, updateGotoItem and updateMenuItems can toggle
		// visibility without holding the Menu.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareOption)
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

		// Hands the inflater and menu to the base class variant, which returns the value the
		// framework uses to decide whether to show the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Goto is shown only when the service is running this same playlist and its current index
		// is a real track other than the one on screen. Example: service on index 3 while index 1
		// is shown makes it visible; showing index 3 hides it.
		if (gotoCurrentItem != null)
		{
			boolean gotoVisible = false;
			
			if (playlist != null && audioService != null)
			{
				final boolean isPlaylistRunning = playlist.isSamePlaylist(audioService.getPlaylist()); 
				final int playlistIndex = playlist.getCurrentIndex();
				gotoVisible = isPlaylistRunning && playlistIndex != -1 && playlistIndex != trackIndex;
				gotoCurrentItem.setVisible(gotoVisible);
			}
			else
				gotoCurrentItem.setVisible(false);
		}
		
		// Download is offered for a remote item not yet cached whose cache state allows a new
		// download, cancel for a remote uncached item that is queued or downloading, and delete
		// whenever a cached copy exists.
		if (downloadEnabled && cacheService != null && playlist != null)
		{
			final String currentFileUri = getCurrentFileUri(); 
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean isDownloadable = item != null && item.isRemote() && !cacheService.isDownloaded(currentFileUri);
			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownloadItem(currentFileUri));
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFileUri));
			
			if (deleteItem != null)
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentFileUri()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		// The base class gets the final say over the prepared menu.
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * A colour of -1 means derive the tint from the toolbar theme's text colour; if the theme
	 * attribute resolves to 0, accentColor keeps its previous value. The tint is applied to the
	 * play and pause icons with SRC_IN, which keeps each icon's shape but replaces its colour, and
	 * to the time, status, track and date texts.
	 */
	private void applyAccentColor(int color)
	{
		if (color == -1)
		{
			final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}
		
		final ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		    play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		final ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		    pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		final TextView tvt1 = (TextView)findViewById(R.id.time_current);
	    if (tvt1 != null)
	        tvt1.setTextColor(accentColor);
		
		final TextView tvs = (TextView)findViewById(R.id.status_text);
	    if (tvs != null)
	        tvs.setTextColor(accentColor);
		final TextView tvt2 = (TextView)findViewById(R.id.time_total);
	    if (tvt2 != null)
	        tvt2.setTextColor(accentColor);
	    
	    final TextView tvn = (TextView)findViewById(R.id.track_text);
	    if (tvn != null)
	        tvn.setTextColor(accentColor);
	    final TextView tvd = (TextView)findViewById(R.id.date_text);
	    if (tvd != null)
	        tvd.setTextColor(accentColor);
	}
	
	@Override
	protected void onToolbarSwatchReady(int fallbackColor, int titleColor) 
	{
		// -1 means the swatch had no colour, so the control bar and header keep their backgrounds;
		// otherwise both are painted with it.
		if (fallbackColor != -1)
		{
			toolbarColor = fallbackColor;
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
			
			ll = (LinearLayout)findViewById(R.id.episode_header);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}
		// The title colour always goes to applyAccentColor, so a -1 title colour falls back to the
		// toolbar theme text colour.
		applyAccentColor(titleColor);
	}
	
	/**
	 * Repaints every episode view for the given playlist index. An index for which getItem returns
	 * null changes nothing, trackIndex included. Text fields come first, then cache status, seek
	 * bar range and saved position, menu items, and the live playback state last so a playing
	 * service overrides the saved position.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
			return; 
		
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			trackIndex = index;

			String title = item.title;
			String description = item.description;
			String pubDate = "";
			
			// A parseable date becomes a relative span counted in minutes with abbreviated wording
			// and month; a date string DateParser cannot read is shown as it is.
			if (item.date != null && item.date.length() > 0)
			{
				final Date parsedDate = DateParser.parse(item.date);
				Date now = new Date ();
				if (parsedDate != null)
					pubDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				else
					pubDate = item.date;
			}

			TextView titleTextView = (TextView)findViewById(R.id.title_text);
			if (titleTextView != null)
				titleTextView.setText(title);

			TextView trackTextView = (TextView)findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null)
			{
				// Passes a 1-based position and the playlist size to the x_of_y string; index 0 of
				// a 12-item playlist passes 1 and 12.
				final String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (trackTextView != null)
				{
					trackTextView.setText(trackInfo);
					trackTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (trackTextView != null)
					trackTextView.setVisibility(View.GONE);
			}
			
			TextView dateTextView = (TextView)findViewById(R.id.date_text);
			// An empty date string hides the date view so no blank line is left.
			if (pubDate != null && pubDate.length() > 0)
			{
				if (dateTextView != null)
				{
					dateTextView.setText(pubDate);
					dateTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (dateTextView != null)
				{
					dateTextView.setVisibility(View.GONE);
				}
			}
			
			TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
			if (descriptionTextView != null)
				descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);

			TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
			View artistLineView = findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)findViewById(R.id.artist_text);
			
			// artist is the empty string here, so the else branch runs and the heading, divider
			// and artist text are all hidden.
			String artist = "";
			
			if (artist.length() > 0)
			{
				if (artistHeadingTextView != null)
					artistHeadingTextView.setVisibility(View.VISIBLE);
				if (artistLineView != null)
					artistLineView.setVisibility(View.VISIBLE);
				if (artistTextView != null)
				{
					artistTextView.setText(artist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeadingTextView != null)
					artistHeadingTextView.setVisibility(View.GONE);
				if (artistLineView != null)
					artistLineView.setVisibility(View.GONE);
				if (artistTextView != null)
					artistTextView.setVisibility(View.GONE);
			}
			
			// The status line takes the cached state; the download progress bar is hidden unless
			// this item is downloading, so progress from a previously shown episode does not
			// linger.
			updateCacheStatus(item.uri);
			if (getCacheState(item.uri) != CacheState.DOWNLOADING)
				hideDownloadProgress();
			
			// item.duration is in seconds while seek bar positions are in milliseconds, so 95
			// seconds gives a maximum of 95000; a zero duration leaves the previous total text and
			// maximum.
			if (item.duration > 0)
			{
				String total = TimeFormatter.formatSeconds(item.duration);
				setTotalTimeText(total);
				
				if (getSeekBar() != null)
				{
					final int progressMax = item.duration * 1000;
					seekBar.setMax(progressMax);
				}
			}

			// The saved position is applied after the maximum is set because a progress value
			// above the old maximum would be clamped.
			restoreSeekProgress(item.uri);

			updateGotoItem();
			updateMenuItems();

			// Runs last so a service already playing this track replaces the saved position and
			// button state with live values.
			syncPlaybackState();

			// Analytics values are computed but not reported
			getActivityTitleForAnalytics();
			new StringBuilder("Podcast (").append(ResourceLookup.getName(this, themeIndex)).append(")");
		}
	}
	
	/**
	 * The seek bar progress, in milliseconds, is the position handed to the service as SEEK_TO; it
	 * is 0 when the bar is missing.
	 */
	private int getSavedSeekPosition()
	{
		int position = 0;
		if (getSeekBar() != null)
			position = seekBar.getProgress();
		
		return position;
	}

	private void setStatusText(String text)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}

	/**
	 * Returns "" when there is no playlist or trackIndex has no item; broadcast handlers require a
	 * non-empty URI before comparing, so "" never matches a broadcast.
	 */
	private String getCurrentFileUri()
	{
		String resolvedFileUri = "";
		
		if (playlist != null)
		{
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				resolvedFileUri = item.uri;
		}
	
		return resolvedFileUri;
	}
	
	/**
	 * Does nothing until the cache service is bound; onServiceConnected of cacheConnection repeats
	 * it once the service arrives.
	 */
	private void updateCacheStatus(String fileUri)
	{
		if (cacheService != null)
		{
			CacheState cacheState = cacheService.getStatus(fileUri);
			updateStatusText(cacheState);
		}
	}

	/**
	 * A cache state of NONE, or no cache service at all, is replaced by the fallback. Example: a
	 * Playing broadcast for a file the cache has no entry for shows PLAYING, while a cached file
	 * shows its own cache state.
	 */
	private CacheState resolveCacheState(String fileUri, CacheState fallback)
	{
		CacheState cacheState = CacheState.NONE;
		
		if (cacheService != null)
			cacheState = cacheService.getStatus(fileUri);
		if (cacheState == CacheState.NONE)
			cacheState = fallback;
		
		return cacheState;
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * A positive saved position is shown on the bar and as formatted time; 0 or less resets to
	 * 0:00. Runs only while the cache service is bound.
	 */
	private void restoreSeekProgress(String fileUri)
	{
		if (cacheService != null)
		{
			final int position = cacheService.getPosition(fileUri);
			if (position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				
				String time = TimeFormatter.formatTime(position); 
				setCurrentTimeText(time);
			}
			else if (getSeekBar() != null)
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}
	
	/**
	 * Uses the same conditions as onPrepareOptionsMenu and calls supportInvalidateOptionsMenu only
	 * when visibility actually changes, which avoids redrawing the toolbar on every broadcast.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentItem == null)
			return;
		
		final boolean visible = gotoCurrentItem.isVisible();
		
		final boolean shouldBeVisible = 
				audioService != null && trackIndex != -1 && 
				isPlaylistActive() && 
				!isCurrentTrack();
		
		if (visible != shouldBeVisible)
		{
			gotoCurrentItem.setVisible(shouldBeVisible);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Brings the download, cancel and delete items in line with the cache state and invalidates
	 * the menu only when one of them changes. The onPrepareOptionsMenu pass triggered by that
	 * invalidation then recomputes all three with its own rules, including downloadEnabled.
	 */
	private void updateMenuItems()
	{
		if (cacheService == null || playlist == null)
		{
			// Without a cache service or playlist, all three items are hidden and any change is
			// flushed to the toolbar.
			boolean needsUpdate = false;
			
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					needsUpdate = true;
					downloadItem.setVisible(false);
				}
			}
			
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					needsUpdate = true;
					cancelDownloadItem.setVisible(false);
				}
			}
			
			if (deleteItem != null)
			{
				boolean deleteItemEnabled = false;
				if (deleteItem.isVisible())
				{
					needsUpdate = true;
					deleteItem.setVisible(deleteItemEnabled);
				}
			}
			
			if (needsUpdate)
				supportInvalidateOptionsMenu();
			
			return;
		}
		
		final String currentFileUri = getCurrentFileUri();
		final AudioItem item = playlist.getItem(trackIndex);
		// Downloadable means remote and not already cached; download then also needs a cache state
		// that allows a new download, and cancel needs the DOWNLOADING state.
		final boolean isDownloadable = item != null && item.isRemote() && !cacheService.isDownloaded(currentFileUri);
		boolean needsUpdate = false;
		
		if (downloadItem != null)
		{
			final boolean isVisible = downloadItem.isVisible();
			boolean shouldBeVisible = isDownloadable && canDownloadItem(currentFileUri);
			
			if (isVisible != shouldBeVisible)
			{
				needsUpdate = true;
				downloadItem.setVisible(shouldBeVisible);
			}
		}
		
		if (cancelDownloadItem != null)
		{
			final boolean isVisible = cancelDownloadItem.isVisible();
			boolean shouldBeVisible = isDownloadable && isDownloading(currentFileUri);
			
			if (isVisible != shouldBeVisible)
			{
				needsUpdate = true;
				cancelDownloadItem.setVisible(shouldBeVisible);
			}
		}
		
		if (deleteItem != null)
		{
			final boolean isVisible = deleteItem.isVisible();
			final boolean shouldBeVisible = cacheService.isDownloaded(getCurrentFileUri());
			
			if (isVisible != shouldBeVisible)
			{
				needsUpdate = true;
				deleteItem.setVisible(shouldBeVisible);
			}
		}
		
		if (needsUpdate)
			supportInvalidateOptionsMenu();
	}
	
	private boolean isPlaylistActive()
	{
		// True only when the service's playlist is the same playlist as the one shown, regardless
		// of which track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isDownloading(String fileUri)
	{
		if (cacheService == null)
			return false;
		
		CacheState cacheState = cacheService.getStatus(fileUri);
		
		return cacheState == CacheState.DOWNLOADING;
	}
	
	/**
	 * False without a cache service; otherwise a download may start unless the file is queued,
	 * downloading, downloaded or playing.
	 */
	private boolean canDownloadItem(String fileUri)
	{
		if (cacheService == null)
			return false;
		
		CacheState cacheState = cacheService.getStatus(fileUri);
		
		return 
				cacheState != CacheState.QUEUED 
					&&	cacheState != CacheState.DOWNLOADING && 
					cacheState != CacheState.DOWNLOADED && 
					cacheState != CacheState.PLAYING;
	}
	
	private boolean isQueuedOrDownloading(String fileUri)
	{
		if (cacheService == null)
			return false;
		
		CacheState cacheState = cacheService.getStatus(fileUri);
		
		return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}

	private boolean isCurrentTrack()
	{
		// Compares the playlist's own current index, not the service's, with the shown track.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private boolean isCurrentFile(String fileUri)
	{
		// A null or empty URI never counts as the current file.
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	/**
	 * NONE when the cache service is not bound.
	 */
	private CacheState getCacheState(String fileUri)
	{
		CacheState cacheState = CacheState.NONE;
		if (cacheService != null)
			cacheState = cacheService.getStatus(fileUri);
		
		return cacheState;
	}
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			// The binder carries a reference to the service; if it yields null, the method returns
			// with the bound flag still false and the pending flag still set.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null)
				return;
			
			audioServiceBound = true;

			// The seek bar is refreshed before the playlists are reconciled, using whatever
			// playlist the service holds at this point.
			updateSeekBar();
			
			if (playlist != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service's playlist is the same playlist, its instance is adopted so
					// this screen reads the service's current index and state.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else
					{
						// A different playlist is replaced only if it is not preparing, playing or
						// paused, so a podcast already playing elsewhere keeps running.
						final AudioService.PlaybackState playbackState = servicePlaylist.playbackState;
						if  (playbackState != AudioService.PlaybackState.Preparing &&
								playbackState != AudioService.PlaybackState.Playing &&
								playbackState != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2; 
						}
					}
				}
				else
				{
					// A service with no playlist, or an empty one, is given this playlist
					// directly.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2; 
				}
				
				// Forces onPrepareOptionsMenu to rerun now that the service and its playlist are
				// known, so the goto item is recomputed.
				supportInvalidateOptionsMenu();

				// Reopening the screen on a track that is paused in the service restarts the
				// blinking time, provided the playlist's current item is the service's current
				// item.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex )
				{
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem currentAudioItem = playlist.getCurrentItem();
						if (currentAudioItem != null && currentAudioItem.isSameAs(audioService.getCurrentItem()))
							startBlink();
					}
				}
			}
			else
			{
				// Try to take over the playlist the service is already playing for this activity
				final Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// The service playlist is taken over when its stored activity class name
					// equals this class or this class name contains its stored fragment, and the
					// service's player type is 2; its current index is then shown.
					final String host = Podcast38435_Episode.this.getClass().getName();
					if (host.equals(playlist.activityClassName) || host.contains(playlist.classNameFragment))
					{
						Podcast38435_Episode.this.playlist = playlist;
						showTrack(Podcast38435_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears both so every null check treats the service as gone until the next bind.
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			// Sets the bound flag even if the reference is null, so onStop still unbinds; all
			// further work needs a non-null service.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			if (cacheService != null)
			{
				// Points the cache at the shared file and preloads this podcast's file; the LOADED
				// broadcast for either name later refreshes the menu items.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.preloadFile("Podcast38435_cache.dat");
				
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						
						// The saved position is restored only when the service is not on this
						// track, because then the live position owns the seek bar.
						boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (!playing)
							restoreSeekProgress(item.uri);
					}
					
					updateMenuItems();
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			cacheServiceBound = false;
			cacheService = null;
		}
	};
	
	private void startAudioService(Intent intent)
	{
		// startService keeps the service running after this activity unbinds; the bind is added
		// only if not already bound, otherwise the seek bar is refreshed with the existing
		// connection.
		startService(intent);
		
		if (!audioServiceBound)
		{
			audioServicePending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// We're already bound - update the UI to reflect it
			updateSeekBar();
		}
	}
	
	/**
	 * Needs a valid trackIndex. The playlist is handed to the service first, then the item decides
	 * the path: local files and assets play at once; a remote item plays its cached copy if
	 * downloaded, streams in STREAM mode, or otherwise queues a download when the cache state
	 * allows. The start position always comes from the seek bar.
	 */
	private void playWithMode(PlayerType playerType)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2; 
				audioService.setActive(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null)
			{
				if (!item.isLocalFile() && !item.isAsset())
				{
					if (!item.isLiveStream() && item.isRemote())
					{
						if (cacheService != null)
						{
							if (cacheService.isDownloaded(item.uri))
							{
								// The PLAY intent carries the track, player type 2 and SEEK_TO;
								// the same position is written to the cache with setLevel so the
								// resume point survives even if playback never starts.
								Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
								
								int seekTo = getSavedSeekPosition();
								intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
								
								cacheService.setLevel(item.uri, seekTo);
								
								// Labels the status PLAYING for a cached copy, unless the service
								// is already streaming this same file.
								CacheState cacheState = CacheState.PLAYING;
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
									cacheState = CacheState.STREAMING;
								updateStatusText(cacheState);

								startAudioService(intent);
								return;
							}
							
							// Streaming is chosen by mode, not by cache state, so it also applies
							// while a download for this file is queued.
							if (playerType == PlayerType.STREAM)
							{
								Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
								
								int seekTo = getSavedSeekPosition();
								intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
								
								cacheService.setLevel(item.uri, seekTo);
								
								// Labels the status STREAMING, unless the service is already
								// playing this file from the cache.
								CacheState cacheState = CacheState.STREAMING;
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile())
									cacheState = CacheState.PLAYING;
								updateStatusText(cacheState);
		
								startAudioService(intent);
								return;
							}
							
							// Reached only when neither downloaded nor in STREAM mode; the
							// download needs a non-empty URI and available external storage, and a
							// false return from download is reported with a toast.
							if (canDownloadItem(item.uri))
							{
								String fromUri = item.uri;
								if (fromUri != null && fromUri.length() > 0)
								{
									boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
									if (externalStorageAvailable)
									{
										// The current seek position is saved before the download
										// so playback of the finished file can resume there.
										cacheService.setLevel(item.uri, getSavedSeekPosition());
										boolean downloadStarted = cacheService.download(fromUri, true);
										if (!downloadStarted)
											Toast.makeText(Podcast38435_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();  
									}
									else
										Toast.makeText(Podcast38435_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							// A remote, non-live item cannot be handled without the cache service,
							// so the user is told instead.
							Toast.makeText(Podcast38435_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Local files and assets skip the cache checks, but their position is still
					// recorded when the cache service is bound.
					Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
	
					int seekTo = getSavedSeekPosition();
					intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
					
					if (cacheService != null)
						cacheService.setLevel(item.uri, seekTo);
					
					updateStatusText(CacheState.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(text);
	}
	
	private void setTotalTimeText(String text)
	{
		if (timeTotalText == null)
			timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(text);
	}

	private void updateStatusText(CacheState cacheState)
	{
    	if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			String statusString = "";
			// STOPPED and READY clear the status line; every other state shows its own label.
			if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY)
				statusString = cacheState.getLabel(this); 
			statusText.setText(statusString);
		}
	}

	/**
	 * The bar is visible while the count is below the total: 40 of 100 shows it, 100 of 100 hides
	 * it.
	 */
	private void updateDownloadProgress(int downloadCount, int downloadTotal)
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setMax(downloadTotal);
			downloadProgress.setProgress(downloadCount);
			downloadProgress.setVisibility(downloadCount < downloadTotal ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the surrounding container runs
	 * whichever action the visible button would.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play); 
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Checks only that the service is on this playlist and track, not that it is playing, so it is
	 * also true while paused or stopped.
	 */
	private boolean isPlayingCurrentTrack()
	{
		final boolean playingCurrentTrack = 
				audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		
		return playingCurrentTrack;
	}
	
	private void pausePlayback()
	{
		if (isPlayingCurrentTrack())
		{
			// The cache entry is marked PAUSED before the PAUSE intent goes out, so status reads
			// see the paused state at once.
			if (cacheService != null)
				cacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
			final Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Pulls the current state straight from the service instead of waiting for a STATE_CHANGED
	 * broadcast, using the same per-state handling as AudioServiceReceiver; showTrack calls it so
	 * a newly shown track reflects playback immediately.
	 */
	private void syncPlaybackState()
	{
		if (audioService == null)
			return;
		
		// Another track's state is not shown for this one
		if (!isPlayingCurrentTrack())
		{
			updatePlayPauseButtons(false);
			stopBlink();
			return;
		}
		
		updatePlayPauseButtons(audioService.isPlaying());
		
		final AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlink();
			updateStatusText(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startBlink();
			updateStatusText(CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			stopBlink();
			updateStatusText(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopBlink();
			// Preparing shows buffering only for a remote item without a cached copy, or when the
			// cache service is not bound.
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri)))
					setStatusText(getString(R.string.buffering));
			}
		}
	}

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v) 
		{
			// Plays in the mode loaded from preferences in onStart.
			playWithMode(playerMode);
			getActivityTitleForAnalytics();
		}
	}
	
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v) 
		{
			pausePlayback();
		}
	}
	
	/**
	 * Handles the four playback broadcasts registered in onStart. STATE_CHANGED updates buttons,
	 * blink and status only for player type 2 and when the broadcast item is this screen's track;
	 * POSITION_CHANGED moves the seek bar and saves the position; TRACK_CHANGED follows the
	 * service to another track; ERROR shows the error status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			if ("com.callara.broadcast.STATE_CHANGED".equals(action))
			{
				final String audioState = intent.getStringExtra("com.callara.extra.STATE");
				final int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
				
				// All conditions must hold: player type 2, a current item in the extras, the
				// playlist's current index equal to the shown track, and the broadcast item equal
				// to that track's item.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// valueOf needs the STATE extra to be an exact PlaybackState name; a null or
					// unknown name throws.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					
					if (state == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						stopBlink();
						
						final String fileUri = getCurrentFileUri();
						CacheState cacheState = resolveCacheState(fileUri, CacheState.PLAYING);
						updateStatusText(cacheState);
					}
					else
					{
						if (state == AudioService.PlaybackState.Paused)
						{
							startBlink();
							updateStatusText(CacheState.PAUSED);
						}
						else if (state == AudioService.PlaybackState.Stopped)
						{
							resetSeekBar();
							stopBlink();
							
							final String fileUri = getCurrentFileUri();
							CacheState cacheState = resolveCacheState(fileUri, CacheState.STOPPED);
							updateStatusText(cacheState);
						}
						else if (state == AudioService.PlaybackState.Preparing)
						{
							stopBlink();
							
							boolean isStreaming = false;
							
							if (playlist != null)
							{
								AudioItem item = playlist.getItem(trackIndex);
								if (item != null)
								{
									isStreaming = item.isRemote();
									if (isStreaming && cacheService != null)
										isStreaming = !cacheService.isDownloaded(item.uri);
								}
							}
							
							if (isStreaming)
								setStatusText(getString(R.string.buffering));
						}
					}
					
					// Only a Playing state can change which track the service is on, so only then
					// is the goto item rechecked.
					if (AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Playing)
						updateGotoItem();
				}
				else
				{
					// A state for any other track or player resets this screen to idle.
					resetSeekBar();
					updatePlayPauseButtons(false);		// Not playing our file
					stopBlink();
				}
			}
			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
			{
				final String fileUri = intent.getStringExtra("com.callara.extra.FILE");
				final boolean currentFile = isCurrentFile(fileUri);
				if (currentFile)
				{
					// Positions are milliseconds like the seek bar; each one is also written to
					// the cache so leaving the screen keeps the latest resume point.
					final int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);

						String time = TimeFormatter.formatTime(position);
						setCurrentTimeText(time);
					}
					
					if (cacheService != null)
						cacheService.setLevel(fileUri, position);					
				}
			}
			else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it is running this playlist and
				// the index differs from the one shown.
				if (newTrackIndex != trackIndex && isPlaylistActive())
					showTrack(newTrackIndex);
			}
			else if ("com.callara.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					// Reported only while bound to the service.
					updateStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reports download progress, cancellation and errors for the file on screen; broadcasts for
	 * any other URI are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					final long bytesDownloaded = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
					final long totalToDownload = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
					// With a known total, a byte count text and the progress bar are shown, both
					// sizes converted through toProgressValue before they reach the int-based bar;
					// with no total only the bytes received so far are shown.
					if (totalToDownload > 0)
					{
						setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, totalToDownload, context.getString(R.string.downloading_x_of_y_bytesize)));
	                    
						updateDownloadProgress(TimeFormatter.toProgressValue(bytesDownloaded), TimeFormatter.toProgressValue(totalToDownload));
					}
					else
						setStatusText(TimeFormatter.formatBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));

					// Progress can move the cache state to downloading, which changes the cancel
					// item.
					updateMenuItems();
				}	
			}
			else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					updateStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();	
				}	
			}
			else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					final String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					// A non-empty error message from the extras is shown in the error_message
					// string; otherwise the generic ERROR label appears.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();	
				}	
			}
		}
	}
	
	/**
	 * Reacts to cache service broadcasts for the file on screen by updating the status line,
	 * progress bar and download menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				
				// Only the two cache files requested in the connection callback and onStart
				// trigger a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38435_cache.dat")))
					updateMenuItems();	
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))	
					updateMenuItems();	
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))	
				{
					// A finished download, or one found already cached, hides the progress bar and
					// switches the menu to delete.
					hideDownloadProgress();
					updateMenuItems();	

					updateStatusText(CacheState.DOWNLOADED);
					
					// Saves the service's position on this episode with the new DOWNLOADED status
					// so resuming from the cached copy starts where playback was.
					if (fromUri != null && cacheService != null && playlist != null)
					{	
						// -1 means the service is not on this track, so only the status is stored;
						// otherwise the live position, for example 61000 ms, is stored together
						// with DOWNLOADED.
						int position = -1;
						if (isPlayingCurrentTrack())
							position = audioService.getCurrentPosition();
		            	
						if (position != -1)
							cacheService.setLevelWithStatus(fromUri, position, CacheState.DOWNLOADED);
						else
							cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))	
				{
					// The deleted message is shown first and the real status is restored after the
					// delay below.
					setStatusText(context.getString(R.string.status_deleted));
					
					if (handler != null) 
					{
						// After 4500 ms the status is rebuilt from the service if it is playing or
						// paused, otherwise from the cache state, so the deleted message stays
						// readable for that long.
						handler.postDelayed(new Runnable() 
						{
							@Override
							public void run() 
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										updateStatusText(CacheState.PLAYING);
									else if (audioService.isPaused())
										updateStatusText(CacheState.PAUSED);
									else
									{
										if (cacheService != null)
											updateStatusText(cacheService.getStatus(getCurrentFileUri()));	
									}
								}
								else
								{
									if (cacheService != null)
										updateStatusText(cacheService.getStatus(getCurrentFileUri()));	
								}
								updateMenuItems();	
							}
						}, 4500);
					}
			        
					// The toast appears at once, independent of the delayed status restore.
					Toast.makeText(Podcast38435_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))	
				{
					updateStatusText(CacheState.CANCELLED);
					updateMenuItems();	
				}	
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))	
				{
					final String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheState.ERROR);
					updateMenuItems();	
				}	
			}
			else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final String fileUri = intent.getStringExtra("com.callara.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					final String statusName = intent.getStringExtra("com.callara.extra.STATUS");
					if (statusName != null)
					{
						// valueOf needs the STATUS extra to be an exact CacheState name; an
						// unknown name throws.
						final CacheState state = CacheState.valueOf(statusName);
						updateStatusText(state);
						updateMenuItems();	
					}	
				}	
			}
		}
	}

	/**
	 * Re-finds the seek bar on every call. When the service is prepared and on this track, range,
	 * position and total come from the service and polling starts if it is playing; otherwise the
	 * cached position is shown. A listener that forwards user drags is then installed and the
	 * buttons are set.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			final boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			final boolean currentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
			
			if (audioService.isPrepared() && currentTrack)
			{
				// The service duration in milliseconds replaces the item-based maximum set in
				// showTrack.
				seekBar.setMax(audioService.getDuration());
				
				final int position = audioService.getCurrentPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					
					String time = TimeFormatter.formatTime(position);
					setCurrentTimeText(time);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					String total = TimeFormatter.formatTime(duration);
					setTotalTimeText(total);
				}
				else
				{
					setTotalTimeText("0:00");
				}
				
				// progressUpdater then re-posts itself each second for as long as the service
				// keeps playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// When the service is not on this track, the position saved in the cache is shown,
				// or 0 when nothing is saved or the cache is not bound.
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				
				if (cacheService != null && item != null)
				{
					int position = cacheService.getPosition(item.uri);
					if (position > 0)
					{
						seekBar.setProgress(position);
						
						String time = TimeFormatter.formatTime(position);
						setCurrentTimeText(time);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			
			// Only user drags act: the service seeks only when it is on this track, but the time
			// text and cached position are always updated, so dragging while stopped sets the
			// resume point getSavedSeekPosition later reads.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				       if (fromUser && audioService != null)
				       {
							final boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							final boolean currentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
							if (currentTrack)
				    	   		audioService.seekTo(progress);
	                        
	                        String time = TimeFormatter.formatTime(progress);
	                        setCurrentTimeText(time);

	                        // Save new position
	            			if (cacheService != null)
	            				cacheService.setLevel(getCurrentFileUri(), progress);
				       }
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			
			// Same track test as above; playback of another track leaves the play button showing.
			final boolean isPlaying = audioService.isPlaying() && currentTrack;
			
			updatePlayPauseButtons(isPlaying);
		}
	}
	
	/**
	 * Lazily finds and caches the seek bar; null if the layout has none.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		// The time text is reset even when no seek bar exists.
		setCurrentTimeText("0:00");
	}
	
	private void startBlink()
	{
		// BlinkTimer repeatedly runs the runnable below, which toggles the time text.
		if (blinkController != null)
			blinkController.start();
	}
	
	private void stopBlink()
	{
		// Stops only once the time text has been looked up, and forces it visible so a stop in the
		// hidden phase does not leave the time invisible.
		if (blinkController != null && timeCurrentText != null)
		{
			blinkController.stop();
			
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run() 
		{
			// Blink the position text
			if (timeCurrentText != null)
			{
				// Showing and flipping on each tick alternates the text on one tick and off the
				// next.
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Runs once a second while playing; when paused it updates once and stops re-posting, and it
	 * stops entirely once the seek bar or service has been cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					final boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					final boolean currentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
					
					if (currentTrack)
					{
						final int position = audioService.getCurrentPosition();
						if (position > 0)
						{
							seekBar.setProgress(position);
							
							final String time = TimeFormatter.formatTime(position);
							setCurrentTimeText(time);
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onStart() 
	{
		super.onStart();

		// The playlist is fetched here as well as in onCreate and onNewIntent, so a screen
		// restored without one still picks up the current playlist.
		if (playlist == null)
			playlist = Podcast38435_PlaylistManager.getCurrentPlaylist();
		
		if (playlist != null)
		{
			int trackIndex = -1;
			// A track already on screen or restored from saved state is preferred; otherwise the
			// intent's TRACK_INDEX is used, and -1 shows nothing.
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);						
				}
			}
		}
		
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is only bound here, with a START intent and player type 2;
		// startService is called later in startAudioService when playback is requested.
		if (!audioServiceBound && !audioServicePending)
		{
			audioServicePending = true;
			Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServicePending)
		{
			cacheServicePending = true;
			Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// The cache service is started as well as bound so it keeps running after onStop
			// unbinds, which lets downloads continue.
			startService(intent);

			// BIND_AUTO_CREATE and BIND_IMPORTANT are distinct single-bit flags, so their sum
			// equals combining them with a bitwise or.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
		}
		else
		{
			// When already bound, the two cache files are requested again so their LOADED
			// broadcasts refresh the menu.
			if (cacheServiceBound)
			{
				if (cacheService != null)
				{
					cacheService.setCurrentFile("audio_cache.dat");
					cacheService.preloadFile("Podcast38435_cache.dat");
				}
			}
		}

		// Each receiver is created and registered only if onStop has cleared it, so a start never
		// registers a receiver twice.
		if (audioReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED"); 
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");
			filter.addAction("com.callara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if (cacheReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Refreshes the seek bar again, since the seekBar field was cleared in onStop.
		updateSeekBar();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		
		// Saves the cache while cacheService is still set; it is cleared a few lines below.
		AudioCacheService.saveCache(this, cacheService);

		// Audio is also unbound when only pending, which releases a bind that has not yet
		// connected.
		if (audioServiceBound || audioServicePending)
		{
			unbindService(audioConnection); // Unbind from the service
			
			audioServiceBound = false;
			audioServicePending = false;
			audioService = null;
		}
		
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			
			cacheServiceBound = false;
			cacheServicePending = false;
			cacheService = null;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so onStart and the lazy helpers look the views up again.
		this.statusText = null;
		this.seekBar = null;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		// Stops the blink timer before the activity goes away so its runnable no longer toggles
		// the time text.
		blinkController.stop();
		super.onDestroy();
	}

	/**
	 * Reuses the running screen for a new episode: setIntent makes later getIntent calls return
	 * this intent, a newer current playlist replaces the old one, and a valid TRACK_INDEX is
	 * shown.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			
			Playlist newPlaylist = Podcast38435_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
	    // Finishes the screen before handing the back press to the base class.
	    finish();
	    super.onBackPressed();
	}

	/**
	 * Builds the playback context menu for the play, pause and button views, using item ids 11 to
	 * 19 that onContextItemSelected handles. A remote item not yet cached offers download, cancel,
	 * stream, pause and stop as its cache and playback states allow; any other item offers play,
	 * pause and stop. Rewind needs a seek position above 0 and delete needs a cached copy.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) 
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			boolean enableCacheOps = item != null && item.isRemote() && 
					!cacheService.isDownloaded(getCurrentFileUri());

			if (enableCacheOps)
			{
				if (downloadEnabled && canDownloadItem(getCurrentFileUri()))
				{
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				
				// Streaming is offered only when the cache state is not streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = true;
				if (cacheService != null)
				{
					final String fileUri = getCurrentFileUri();
			    	CacheState cacheState = cacheService.getStatus(fileUri);
			    	canStream = 
			    			cacheState != CacheState.STREAMING && 
			    			cacheState != CacheState.DOWNLOADING && 
			    			cacheState != CacheState.DOWNLOADED && 
			    			cacheState != CacheState.PLAYING && 
			    			cacheState != CacheState.PAUSED;
				}
				if (canStream)
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService == null)
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					
					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
	            }
			}

			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			
			if (cacheService.isDownloaded(getCurrentFileUri()))
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Skips an id the menu already has, so the same entry never appears twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int resourceId)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, resourceId);
	}
	
	/**
	 * Cases that break fall through to the title lookup and return true below; cases that return
	 * skip it; unknown ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		Intent intent = null;
		
		switch (item.getItemId())
		{
			case 11: // Download and play
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null)
					{
						// A fresh request code from IdGenerator keeps each play PendingIntent
						// distinct, since PendingIntents with equal intents and request codes are
						// shared.
						final int requestCode = IdGenerator.nextId();
						PendingIntent pendingIntent = Podcast38435.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						
						if (cacheService != null)
						{
							// The bound service gets the pending intent directly; without it, a
							// DOWNLOAD intent with AUTOPLAY and the pending intent asks the
							// service to play when the download finishes.
							cacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
							break;
						}
						final Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
						downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(downloadIntent);
						break;
					}
				}
				// Reached only when there is no playlist or no item at trackIndex.
				return true;

			case 12: // Download
				if (cacheService != null)
					cacheService.download(getCurrentFileUri(), false);											
				else
				{
					intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case 13: // Cancel download
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFileUri());											
				return true;
				
			case 14: // Stream
				playWithMode(PlayerType.STREAM);
				break;
				
			case 15: // Play
				playWithMode(playerMode);
				break;
				
			case 16: // Pause
			{
				if (isPlayingCurrentTrack())
					pausePlayback();
			}
			return true;
				
			case 17: // Stop
			{
				if (isPlaylistActive())
				{
					intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
			return true;
				
			case 18: // Rewind
			{
				if (isPlaylistActive())
				{
					// Seeks the service to 0 and saves 0 as the cached position of the playlist's
					// current item; the bar is reset only when the service is on this track.
					audioService.seekTo(0);

					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setLevel(audioItem.uri, 0);
					}
					
					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
			}
			return true;
			
			case 19: // Delete
				// With no bound cache service, a DELETE intent asks the service to remove the
				// file.
				if (cacheService != null)
					cacheService.deleteDownload(getCurrentFileUri());											
				else
				{
					intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Set only by the preferences and share cases, which break to the startActivity call at
		// the end; every other case returns directly.
		Intent transitionIntent;
				
		switch (item.getItemId()) {
			case R.id.cancel_download:
				// This call will both remove from the queue and cancel any download in progress
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFileUri());											
				return true;
			case R.id.delete:
				if (cacheService != null)
					cacheService.deleteDownload(getCurrentFileUri());
				else
				{
					Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				return true;
			case R.id.download:
				// This call will add the item to the queue
				if (cacheService != null)
					cacheService.download(getCurrentFileUri(), false);											
				else
				{
					Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			// Jumps to the playlist's current index; without one, or without a playlist, a toast
			// explains why.
			case R.id.goto_current_track:
			{
				int error;
				
				if ( playlist != null) {
					int playlistIndex = playlist.getCurrentIndex(); 
					if ( playlistIndex != -1) {
						showTrack(playlistIndex);
						return true;
					}
					error = R.string.no_current_track;
				} else
					error = R.string.error_no_playlist;
				
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
				transitionIntent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.rewind:
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setLevel(audioItem.uri, 0);
					}
					
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
			case R.id.share:
			{
				String shareMessage = "";
				// Falls back to the activity title only when there is no playlist; with a playlist
				// but no item at trackIndex, the shared text is empty.
				String shareText = getTitle().toString(); 
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;
						
						final boolean hasArtist = artist != null && artist.length() > 0;
						final boolean hasAlbum = album != null && album.length() > 0;													
						final boolean hasDate = pubDate != null && pubDate.length() > 0;
						
						// Builds "title (details) uri", where details list artist, album and date
						// in that order, comma-separated. Example: title "Ep 5", album "Show", no
						// artist and a parseable date give "Ep 5 (Show, <abbreviated date>) uri".
						// An unparseable date is dropped but the parentheses stay.
						if (hasArtist || hasAlbum || hasDate)
						{
							String details = title + " (";
							if (hasArtist)
							{
								details += artist;
								if (hasAlbum)
									details += ", " + album;
								
								if (hasDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
										details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbum)
							{
								details += album;
								
								if (hasDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
										details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
									details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							
							title = details + ")";
						}
						
						shareMessage = title + " " + audioItem.uri;
					}
					shareText = shareMessage;
				}
			    
				// A plain text ACTION_SEND intent whose text is the listening_to string wrapped
				// around the share text.
				transitionIntent = new Intent(Intent.ACTION_SEND);
				transitionIntent.setType("text/plain");

				String link = getString(R.string.listening_to, shareText);
	        	transitionIntent.putExtra(Intent.EXTRA_TEXT, link);
				break;
			}
			case R.id.stop:
			{
				// Stops only when the service runs this playlist, even if it is on another track
				// of it.
				if (isPlaylistActive())
				{
					startService(new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
			}
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		
		startActivity(transitionIntent);
		return true;
	}

    @Override
    protected void setContentView() {
        // Supplies the layout the base class installs as the content view.
        setContentView(R.layout.audio_episode_main);
    }
}
