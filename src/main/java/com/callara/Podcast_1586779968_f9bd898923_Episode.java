/*
 * Shows one podcast episode from the shared current playlist and drives its playback and offline
 * download through two bound services, a playback service and an audio cache service. The track
 * index comes from the "TRACK_INDEX" intent extra or from saved state, and showTrack fills the
 * text views, reads the cached status and stored position, and then syncs the play and pause
 * controls. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves the cache, unbinds and unregisters them, so code that uses a service first checks it for
 * null. Each receiver compares the broadcast's URI or playlist position with the shown track
 * before it updates the status text, seek bar, download progress bar and menu items. Play requests
 * are intents to the playback service: they play a local or cached copy, stream the file, or start
 * a download that plays when done.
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

import com.callara.AudioService.PlaybackState;
import com.callara.CacheItem.CacheState;

import java.util.Date;

/**
 * Shows a single podcast episode with its playback and download controls.
 */
public class Podcast_1586779968_f9bd898923_Episode extends AndromoActivity
{
	/**
	 * Static, so one value is shared by every instance of this activity. It gates the download,
	 * cancel and delete options in onPrepareOptionsMenu and the download entries of the context
	 * menu.
	 */
	private static boolean downloadEnabled;
	/**
	 * One static helper shared by all instances; isParentReachable asks it about this activity
	 * under the "material" key.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1586779968_f9bd898923_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Whether up-navigation to a parent is possible is left to the shared helper, not decided
		// here.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The possible parent activities are listed in a string array resource rather than in
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * -1 means not yet resolved; onCreate looks it up once by name through ResourceLookup.
	 */
	int themeId = -1;
	/**
	 * Position of the shown episode in playlist, or -1 when none is shown. getCurrentFileUri
	 * derives the cache key from it, so status, position and menu lookups all follow this value.
	 * It is saved under "Track" and read back in onCreate.
	 */
	private int currentTrackIndex = -1;
	/**
	 * Local playlist reference. It comes from the playlist manager, and the playback service
	 * connection can replace it with the service's own playlist when the two are the same list.
	 */
	private Playlist playlist;
	/**
	 * The options menu items are kept so that their visibility can change without inflating the
	 * menu again. They stay null until onCreateOptionsMenu runs, which is why every use checks
	 * them.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * When true the share item is pinned to the toolbar; when false onCreateOptionsMenu removes it
	 * from the menu.
	 */
	private boolean showShareOption = true;
	/**
	 * Mode used by the play button and the context menu's plain play entry. onStart overwrites it
	 * with the default play mode from PodcastPreferences.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * A reused instance receives its new intent here. The intent is stored so that later getIntent
	 * calls see it. The playlist reference is refreshed, but the old one is kept if the manager
	 * has none, and the page changes only when the intent names a track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist playlist = Podcast_1586779968_f9bd898923_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				this.playlist = playlist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The receivers registered in onStart depend on this manager, so it must be created here
		// first.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586779968_f9bd898923_activity_title);
		// The player controls come from a ViewStub. setInflatedId(View.NO_ID) lets the inflated
		// root keep its own id, so lookups such as R.id.play, R.id.pause and R.id.seekbar find
		// views inside it.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Both buttons and the surrounding buttons area are also registered for the context menu,
		// so a long press opens the play, download and delete choices built in
		// onCreateContextMenu.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}


		// The theme id is looked up only once per instance; -1 marks it as not yet found.
		if (themeId == -1)
		{
			themeId = ResourceLookup.getId(this, "com.callara.Podcast_1586779968_f9bd898923");
		}

		// The restored index makes onStart show the same episode again after the activity is
		// re-created.
		if (savedInstanceState != null)
		{
			// restore previous state
			currentTrackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && currentTrackIndex != -1)
			{
				showTrack(currentTrackIndex);
			}
		}

		// If nothing was restored, the intent's index is used as the fallback.
		if (playlist != null && currentTrackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1586779968_f9bd898923_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// The ad slot is filled here and again whenever onDelayedAdLoad fires.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Routes the hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyTintColor to take the tint from the toolbar theme's text colour.
		applyTintColor(-1);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are looked up after inflation; a menu resource without one of these ids leaves
		// that field null.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share item is either pinned with its icon or removed, so a hidden share action never
		// stays in the overflow.
		if (showShareOption)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go-to-current is shown only when the service plays this same playlist, the playlist has
		// a current index, and that index differs from the shown track. For example, showing track
		// 2 while 5 plays shows the item, and showing track 5 hides it.
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isActiveList = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				boolean visibility = isActiveList && currentTrack != -1 && currentTrack != this.currentTrackIndex;
				gotoCurrentTrackItem.setVisible(visibility);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// All three download items need downloadEnabled, a bound cache service and a playlist;
		// otherwise each one is hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String currentFileUri = getCurrentFileUri();

			AudioItem track = playlist.getItem(currentTrackIndex);
			// Download and cancel apply only to a remote track that is not cached yet. Download
			// also needs a status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and
			// cancel needs QUEUED or DOWNLOADING. Delete needs a cached copy.
			boolean canDownload = track != null && track.isRemote() && !audioCacheService.isDownloaded(currentFileUri);

			if (downloadItem != null)
			{
				downloadItem.setVisible(canDownload && canDownload(currentFileUri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentFileUri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		int messageResId;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Without a playlist the subject stays the activity title. With a track it becomes
				// the title, an optional parenthesised list of artist, album and formatted date, a
				// space, and the track URI. For example, artist "A", album "B" and no date give "T
				// (A, B) uri".
				String shareSubject = getTitle().toString();

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null)
					{
						String shareTitle = currentItem.title;
						String shareByLine = currentItem.artist;
						String shareSubtitle = currentItem.album;
						String shareDate = currentItem.date;

						shareByLine = (shareByLine == null || shareByLine.length() == 0) ? "" : shareByLine;
						shareSubtitle = (shareSubtitle == null || shareSubtitle.length() == 0) ? "" : shareSubtitle;
						shareDate = (shareDate == null || shareDate.length() == 0) ? "" : shareDate;

						shareSubject = shareTitle;
						// The parentheses are opened only when at least one of artist, album or
						// date is non-empty. Commas separate only the parts that come before or
						// after another part.
						if (shareByLine.length() > 0 || shareSubtitle.length() > 0 || shareDate.length() > 0)
						{
							shareSubject += " (";
							if (shareByLine.length() > 0)
							{
								shareSubject += shareByLine;
								if (shareSubtitle.length() > 0)
								{
									shareSubject += ", " + shareSubtitle;
								}
								if (shareDate.length() > 0)
								{
									// A date that DateParser cannot parse is left out instead of
									// being shown raw.
									Date parsedDate = DateParser.parse(shareDate);
									if (parsedDate != null)
									{
										shareSubject += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (shareSubtitle.length() > 0)
							{
								shareSubject += shareSubtitle;
								if (shareDate.length() > 0)
								{
									Date parsedDate = DateParser.parse(shareDate);
									if (parsedDate != null)
									{
										shareSubject += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (shareDate.length() > 0)
							{
								Date parsedDate = DateParser.parse(shareDate);
								if (parsedDate != null)
								{
									shareSubject += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							shareSubject += ")";
						}
						shareSubject += " ";
						shareSubject += currentItem.uri;
					}
					else
					{
						// A playlist with no item at the shown index shares an empty subject
						// rather than the activity title.
						shareSubject = "";
					}
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The final text is built from the listening_to string resource with the subject
				// filled in.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));
				startActivity(intent);
				break;
			}

			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// This local variable shadows the field, so the value read here is the
					// playlist's current index, not the shown one; showTrack then updates the
					// field.
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex == -1)
					{
						messageResId = R.string.no_current_track;
						Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
					}
					else
					{
						showTrack(currentTrackIndex);
					}
				}
				else
				{
					messageResId = R.string.error_no_playlist;
					Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.download:
			{
				// With the cache service bound the download starts directly. Otherwise an intent
				// starts the service with the URI and AUTOPLAY set to false, so it works even
				// before binding finishes.
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}

			case R.id.cancel_download:
			{
				// Cancel needs a bound cache service; there is no intent fallback, so a tap before
				// binding does nothing.
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				break;
			}

			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentFileUri());
				}
				else
				{
					intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				break;
			}

			case R.id.rewind:
			{
				// Rewind works only while the service plays this playlist. The stored position is
				// reset for the playlist's current item. The seek bar and time text are reset only
				// when that item is also the shown track.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setLevel(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}

			case R.id.stop:
			{
				// Stop is sent as an intent to the playback service, and only when the service
				// holds this playlist.
				if (isPlaylistActive())
				{
					intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}

			case R.id.preferences:
			{
				// After returning from preferences, onStart runs again and reads the new default
				// play mode.
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// These ids must match the ones onCreateContextMenu adds, since the menu items are added
		// by number and not from a resource.
		final int play = 15;
		final int streamPlay = 14;
		final int downloadAndPlay = 11;
		final int download = 12;
		final int cancelDownload = 13;
		final int pause = 16;
		final int stop = 17;
		final int rewind = 18;
		final int delete = 19;

		Intent intent;

		switch (item.getItemId())
		{
			case play:
			{
				// Play uses the preferred mode, while streamPlay below always streams even when
				// the preference is to download.
				playTrack(playMode);
				getActivityTitleForAnalytics();
				return true;
			}

			case streamPlay:
			{
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			}

			case rewind:
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setLevel(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			case downloadAndPlay:
			{
				// Download-and-play builds a play PendingIntent for the shown track. The request
				// code comes from IdGenerator so that separate requests give distinct pending
				// intents. The pending intent is handed to the cache service with autoplay on,
				// either directly or through the AUTOPLAY_INTENT extra when the service is not
				// bound.
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null)
					{
						int requestCode = IdGenerator.nextId();
						PendingIntent pendingIntent = Podcast_1586779968_f9bd898923.createPlayPendingIntent(this, playlist, currentTrackIndex, currentItem.title, requestCode);
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
						}
						else
						{
							intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.callara.extra.AUTOPLAY", true);
							intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}

			case download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case cancelDownload:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}

			case pause:
			{
				// Pause is ignored unless the service is on the shown track of this playlist.
				if (isCurrentPlaying())
				{
					pausePlayback();
				}
				return true;
			}

			case stop:
			{
				// Stop, like the options menu version, only acts while the service holds this
				// playlist.
				if (isPlaylistActive())
				{
					intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			case delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentFileUri());
				}
				else
				{
					intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The menu is built only when the cache service and playlist are present. A remote track
		// with no cached copy gets download, cancel, stream, pause and stop entries. Every other
		// track gets play, pause and stop. Rewind and delete are added in both cases.
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
		{
			return;
		}

		final int play = 15;
		final int streamPlay = 14;
		final int downloadAndPlay = 11;
		final int download = 12;
		final int cancelDownload = 13;
		final int pause = 16;
		final int stop = 17;
		final int rewind = 18;
		final int delete = 19;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			// The cached check uses the shown track's URI; local files and cached copies take the
			// else branch.
			if (currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri()))
			{
				if (downloadEnabled && canDownload(getCurrentFileUri()))
				{
					addMenuItemIfMissing(menu, downloadAndPlay, R.string.audio_context_menu_download_and_play);

					addMenuItemIfMissing(menu, download, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUri()))
				{
					addMenuItemIfMissing(menu, cancelDownload, R.string.audio_context_menu_cancel_download);
				}

				String currentFileUri = getCurrentFileUri();

				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused. NONE, QUEUED, CANCELLED and ERROR, among others,
				// allow it.
				boolean canStream = false;
				if (audioCacheService != null)
				{
					CacheState cacheState = audioCacheService.getStatus(currentFileUri);
					if (cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING
						&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING
						&& cacheState != CacheState.PAUSED)
					{
						canStream = true;
					}
				}
				if (canStream)
				{
					addMenuItemIfMissing(menu, streamPlay, R.string.audio_context_menu_stream);
				}

				// isCurrentPlaying is checked first, so audioService is known to be non-null
				// before isPlaying is called.
				if (isCurrentPlaying() && audioService.isPlaying())
				{
					addMenuItemIfMissing(menu, pause, R.string.audio_context_menu_pause);
				}

				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfMissing(menu, stop, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no playback service isCurrentPlaying is false, so the condition
				// short-circuits before audioService is touched and Play is always offered.
				if (audioService == null)
				{
					if (!isCurrentPlaying() || !audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, play, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Play appears unless this track is the one playing; pause appears only while
					// it plays; stop appears while it plays or is paused.
					if (!isCurrentPlaying() || !audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, play, R.string.audio_context_menu_play);
					}

					if (isCurrentPlaying() && audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, pause, R.string.audio_context_menu_pause);
					}

					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfMissing(menu, stop, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only once the seek bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItemIfMissing(menu, rewind, R.string.audio_context_menu_rewind);
			}

			// Delete appears whenever a cached copy of the shown track exists, whichever branch
			// ran above.
			if (audioCacheService.isDownloaded(getCurrentFileUri()))
			{
				addMenuItemIfMissing(menu, delete, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{

		super.onDelayedAdLoad();
		// The same ad slot used in onCreate is filled again when the delayed load fires.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		// The blinker is stopped so that its runnable no longer toggles the time view after the
		// activity is gone.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onPause()
	{

		super.onPause();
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
	public void onSaveInstanceState(Bundle outState)
	{

		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore it into currentTrackIndex, which onStart then shows.
		outState.putInt("Track", currentTrackIndex);
	}

	@Override
	public void onStart()
	{
		// onStart does its work in this order: pick up the playlist, show a track, read the play
		// mode, bind both services, register the receivers and set up the seek bar. The seek bar
		// setup may find no service yet, in which case the service connection callback repeats it.
		super.onStart();

		// if there is no local playlist yet, load the current one
		if (playlist == null)
		{
			playlist = Podcast_1586779968_f9bd898923_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			// An index already shown or restored wins over the intent's index; -1 in both places
			// shows nothing.
			if (currentTrackIndex != -1)
			{
				int trackIndex = currentTrackIndex;
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		Intent intentService = null;

		// audioBindRequested stops a second bindService while the first connection is still
		// pending. The playback service is only bound here, not started; it is started by
		// startPlaybackService when playing.
		if (!this.audioServiceBound && !this.audioBindRequested)
		{
			this.audioBindRequested = true;
			intentService = new Intent("com.callara.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intentService.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intentService, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// An already bound service only has its cache files selected again.
		if (!this.audioCacheBound && !this.audioCacheBindRequested)
		{
			this.audioCacheBindRequested = true;
			intentService = new Intent("com.callara.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(intentService);
			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(intentService, audioCacheConnection, flags);
		}
		else if (this.audioCacheBound && this.audioCacheService != null)
		{
			// The same two file names are chosen in the connection callback, and the LOADED
			// broadcast is accepted only for one of them.
			this.audioCacheService.setCurrentFile("audio_cache.dat");
			this.audioCacheService.preloadFile("Podcast_1586779968_f9bd898923_cache.dat");
		}

		// Receivers are created only when null. onStop unregisters them and clears the fields, so
		// each start registers exactly one fresh set.
		if (audioServiceReceiver == null)
		{
			// Create new track change broadcast receiver. This instance is only active if this activity instance is visible.
			IntentFilter audioServiceFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.callara.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter fileDownloaderFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			audioCacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}

		// This only takes effect if the playback service is already connected; otherwise
		// onServiceConnected calls it.
		setupSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is saved before the service reference is cleared below.
		AudioCacheService.saveCache(this, audioCacheService);

		// A bind that is still pending is also undone, because bindService was already called for
		// it.
		if (this.audioServiceBound || this.audioBindRequested)
		{
			unbindService(audioConnection);
			this.audioServiceBound = false;
			this.audioBindRequested = false;
			this.audioService = null;
		}

		if (this.audioCacheBound)
		{
			unbindService(audioCacheConnection);
			this.audioCacheBound = false;
			this.audioCacheBindRequested = false;
			this.audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Clearing these views makes the lazy lookups in showStatusText and getSeekBar find them
		// again on the next start.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Applies cache service broadcasts to this page. LOADED refreshes the menu when one of the two
	 * cache files finishes loading. Every other action is ignored unless its URI extra equals
	 * getCurrentFileUri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if (filename != null &&
					(filename.equals("audio_cache.dat") || filename.equals("Podcast_1586779968_f9bd898923_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheState.DOWNLOADED);

						// When a download completes, the player position is stored along with the
						// status, so playback of the cached copy resumes where streaming was. A
						// position of -1 means the audio service is not on this track, so only
						// the status is written.
						if (audioCacheService != null && playlist != null)
						{
							int currentPosition = -1;
							if (isCurrentPlaying())
							{
								currentPosition = audioService.getCurrentPosition();
							}
							if (currentPosition != -1)
							{
								audioCacheService.setLevelWithStatus(fromUri, currentPosition, CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						// The "deleted" text is shown briefly. After 4500 ms (4.5 s) the runnable
						// replaces it with the playback state, or else the cache status, so the
						// message does not stay.
						showStatusText(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										// A playing or paused service wins over the stored cache
										// status. Note that this check does not test whether the
										// service is on this track.
										if (audioService.isPlaying())
										{
											showCacheStatus(CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showCacheStatus(CacheState.PAUSED);
										}
										else
										{
											if (audioCacheService != null)
											{
												showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
											}
										}
									}
									else
									{
										if (audioCacheService != null)
										{
											showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
										}
									}
									updateMenuItems();
								}
							}, 4500L);
						}

						// The toast repeats the deletion notice for users who miss the short
						// status text.
						int messageResId = R.string.downloaded_file_deleted;
						Toast.makeText(Podcast_1586779968_f9bd898923_Episode.this, context.getString(messageResId), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// make sure it applies to the current file
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						showCacheStatus(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							showStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Unlike the other actions, this one carries the URI in the FILE extra, not
				// FROM_URI.
				String file = intent.getStringExtra("com.callara.extra.FILE");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFileUri()))
					{
						String statusString = intent.getStringExtra("com.callara.extra.STATUS");
						if (statusString != null)
						{
							// CacheState.valueOf needs the exact constant name, so STATUS must
							// hold an enum name such as "QUEUED".
							CacheState status = CacheState.valueOf(statusString);
							showCacheStatus(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the downloader's progress, cancellation and errors, but only for broadcasts about the
	 * shown track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// If this download applies to the current file:
					if (fromUri.equals(getCurrentFileUri()))
					{
						// TOTAL_BYTES defaults to 0 when absent. Zero or a negative value means
						// the size is unknown, so only the byte count is shown and the bar is left
						// as it is.
						long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
						if (totalBytes > 0)
						{
							showStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context
								.getString(R.string.downloading_x_of_y_bytesize)));
							// Both counts go through the same conversion before becoming the bar's
							// progress and max. showDownloadProgress hides the bar once progress
							// reaches max.
							int newProgress = TimeFormatter.toProgressValue(progressBytes);
							int max = TimeFormatter.toProgressValue(totalBytes);
							showDownloadProgress(max, newProgress);
						}
						else
						{
							showStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// make sure it applies to the current file
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						// On cancel or error the bar is hidden so that a stale partial progress
						// does not remain.
						showCacheStatus(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							showStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Mirrors the playback service on this page. STATE_CHANGED drives the buttons, blinking and
	 * status. POSITION_CHANGED moves the seek bar and stores the position. TRACK_CHANGED follows
	 * the service to another track of the same playlist. ERROR shows the error label.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// update UI with the state reported by the audio service
			String action = intent.getAction();
			if ("com.callara.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.callara.extra.STATE");
				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

				// If this action applies to the current file:
				if (playerType == 2
					&& playlist != null
					&& currentItem != null
					&& playlist.getCurrentIndex() == currentTrackIndex
					&& currentItem.isSameAs(playlist.getCurrentItem()))
				{
					updatePlayPauseButtons(PlaybackState.valueOf(stateString) == PlaybackState.Playing);

					PlaybackState newState = PlaybackState.valueOf(stateString);
					// Playing calls setupSeekBar, which starts the once-a-second progress updater.
					// The status prefers the file's cache state over plain PLAYING.
					if (newState == PlaybackState.Playing)
					{
						setupSeekBar();
						stopBlinking();
						showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
					}
					else if (newState == PlaybackState.Preparing)
					{
						boolean showLabel = false;
						stopBlinking();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(currentTrackIndex);
							if (item != null && item.isRemote())
							{
								if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
								{
									showLabel = true;
								}
							}
						}
						if (showLabel)
						{
							showStatusText(getString(R.string.buffering));
						}
					}
					else if (newState == PlaybackState.Paused)
					{
						// While paused, the current time blinks as a visual cue.
						startBlinking();
						showCacheStatus(CacheState.PAUSED);
					}
					else if (newState == PlaybackState.Stopped)
					{
						// Stopped rewinds the seek bar display to 0:00 and shows the cache state,
						// or plain STOPPED when there is none.
						resetSeekBar();
						stopBlinking();
						showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
					}

					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					// A state for another track or player returns this page to its non-playing
					// look.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.callara.extra.FILE");
				if (isCurrentFile(file))
				{
					// Positions share the seek bar's scale. showTrack sets the max from
					// item.duration * 1000, so a 90-second track gives a max of 90000.
					int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					// save the position to the cache
					if (audioCacheService != null)
					{
						// Storing the position per URI lets restoreProgress put the seek bar back
						// when the episode is opened again.
						audioCacheService.setLevel(file, position);
					}
				}
			}
			else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// ignored here
			}
			else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
			{
				// show the new track
				int index = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				// An index equal to the shown track, or one in another playlist, is skipped so the
				// page is not redrawn and the seek bar not reset for nothing. A -1 (extra missing)
				// reaches showTrack, which returns early because getItem yields no item.
				if (index != currentTrackIndex && isPlaylistActive())
				{
					showTrack(index);
				}
			}
			else if ("com.callara.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Sends a play request for the shown track. Local, asset and live items play directly. Remote
	 * items play from the cache when downloaded, stream when the mode is STREAM, and otherwise
	 * start a download with autoplay. The playlist and player type are given to the service first,
	 * so the TRACK_INDEX in the intent refers to this playlist.
	 */
	private void playTrack(PlayerType playerType)
	{
		if (playlist == null || !playlist.isValidIndex(currentTrackIndex))
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(currentTrackIndex);
		if (item == null)
		{
			return;
		}

		// The start position is the seek bar's current value, and it is also stored as the item's
		// level so that it survives a restart.
		if (item.isLocalFile() || item.isAsset() || item.isLiveStream())
		{
			Intent intentPlay = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intentPlay.putExtra("com.callara.extra.TRACK_INDEX", currentTrackIndex);
			intentPlay.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			int startPosition = getSeekPosition();
			intentPlay.putExtra("com.callara.extra.SEEK_TO", startPosition);

			if (audioCacheService != null)
			{
				audioCacheService.setLevel(item.uri, startPosition);
			}
			showCacheStatus(CacheState.PLAYING);
			startPlaybackService(intentPlay);
		}
		else if (!item.isLiveStream() && item.isRemote())
		{
			// Remote playback always goes through the cache service, so it must be bound; a toast
			// reports when it is not.
			if (audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			// check the cache for a local copy
			if (audioCacheService.isDownloaded(item.uri))
			{
				// get this track from the cache
				Intent intentPlay = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intentPlay.putExtra("com.callara.extra.TRACK_INDEX", currentTrackIndex);
				intentPlay.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				int startPosition = getSeekPosition();
				intentPlay.putExtra("com.callara.extra.SEEK_TO", startPosition);

				audioCacheService.setLevel(item.uri, startPosition);
				// If the service is already streaming this same file, the status stays STREAMING
				// while the cached copy takes over; otherwise it shows PLAYING.
				boolean currentlyPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isStreaming();
				showCacheStatus(currentlyPlaying ? CacheState.STREAMING : CacheState.PLAYING);

				startPlaybackService(intentPlay);
			}
			else if (playerType == PlayerType.STREAM)
			{
				// stream the file
				Intent intentPlay = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intentPlay.putExtra("com.callara.extra.TRACK_INDEX", currentTrackIndex);
				intentPlay.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				int startPosition = getSeekPosition();
				intentPlay.putExtra("com.callara.extra.SEEK_TO", startPosition);

				audioCacheService.setLevel(item.uri, startPosition);

				// Here the reverse applies: a service already playing the cached file keeps
				// PLAYING, and otherwise the status is STREAMING.
				boolean currentlyPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isPlayingCachedFile();

				showCacheStatus(currentlyPlaying ? CacheState.PLAYING : CacheState.STREAMING);

				startPlaybackService(intentPlay);
			}
			else
			{
				// A download starts only when the status allows it (see canDownload), the URI is
				// non-empty and external storage is available. The stored level is set first so
				// that playback after the download starts from the seek bar position.
				if (canDownload(item.uri))
				{
					// Make sure the URI is valid before allowing a download
					String fromUri = item.uri;
					if (fromUri == null || fromUri.length() == 0)
					{
						return;
					}

					// Start downloading the file and cache it
					if (StorageUtils.isExternalStorageAvailable())
					{
						boolean autoplay = true;
						audioCacheService.setLevel(item.uri, getSeekPosition());
						if (!audioCacheService.download(fromUri, autoplay))
						{
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Clicks on the play button use the preferred play mode, like the context menu's play entry.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Clicks on the pause button go through the same checks as the context menu's pause.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * The cache status is marked PAUSED before the PAUSE intent is sent. Nothing happens unless
	 * the service is on the shown track of this playlist.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && (isCurrentPlaying()))
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
			}
			Intent intentPause = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(),
				AudioService.class);
			startService(intentPause);
		}
	}

	/**
	 * Exactly one of play and pause is visible. The click target for the whole buttons area
	 * switches with them, so a tap anywhere on it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows go-to-current when the service plays this playlist and the playlist's current index
	 * differs from the shown track. The menu is invalidated only when the visibility actually
	 * changes. For example, showing 3 while index 1 plays shows the item.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean visible = gotoCurrentTrackItem.isVisible();

			// Show the item when the service plays this playlist, but not the track shown here.
			boolean newVisibility = false;
			if (audioService != null && currentTrackIndex != -1)
			{
				if (isPlaylistActive() && !isCurrentTrack())
				{
					newVisibility = true;
				}
			}
			if (visible != newVisibility)
			{
				gotoCurrentTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete items and invalidates the menu only when one of
	 * them changes. Invalidating makes the framework call onPrepareOptionsMenu again, which also
	 * applies the downloadEnabled gate.
	 */
	private void updateMenuItems()
	{
		boolean invalidateOptionsMenu = false;

		if (audioCacheService != null && playlist != null)
		{
			String currentFile = getCurrentFileUri();

			AudioItem item = playlist.getItem(currentTrackIndex);
			// Download and cancel require a remote track that is not cached; delete requires a
			// cached one.
			boolean canDownloadTrack = item != null && item.isRemote() && !audioCacheService.isDownloaded(currentFile);

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean visibility = canDownloadTrack && canDownload(currentFile);
				if (visible != visibility)
				{
					downloadItem.setVisible(visibility);
					invalidateOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Here cancel needs the DOWNLOADING status, while onPrepareOptionsMenu also
				// accepts QUEUED.
				boolean visibility = canDownloadTrack && isDownloading(currentFile);
				if (visible != visibility)
				{
					cancelDownloadItem.setVisible(visibility);
					invalidateOptionsMenu = true;
				}
			}
			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean canDelete = audioCacheService.isDownloaded(getCurrentFileUri());
				if (isVisible != canDelete)
				{
					deleteItem.setVisible(canDelete);
					invalidateOptionsMenu = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}
		}

		if (invalidateOptionsMenu)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int startAt = 0;
		if (getSeekBar() != null)
		{
			startAt = seekBar.getProgress();
		}
		return startAt;
	}

	/**
	 * Only acts once timeCurrent has been found by setCurrentTime. It leaves the time visible,
	 * since the blinker may have stopped in its hidden phase.
	 */
	private void stopBlinking()
	{
		if (blinker != null && timeCurrent != null)
		{
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * The view is looked up lazily and cached, so calls made before the controls exist do nothing.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (timeCurrent == null)
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null)
		{
			timeCurrent.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (timeTotal == null)
		{
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null)
		{
			timeTotal.setText(totalTime);
		}
	}

	/**
	 * Also resets the time text even if no seek bar exists.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the seek bar up again. When the service is prepared on this track, the bar
	 * takes the service's duration and position, and the progress updater is scheduled if it is
	 * playing. Otherwise the bar shows the position stored in the cache. Without a service nothing
	 * is changed.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isCurrentFile = this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == currentTrackIndex;
			if (audioService.isPrepared() && isCurrentFile)
			{
				seekBar.setMax(audioService.getDuration());

				int seekPosition = audioService.getCurrentPosition();
				String formattedTime = "0:00";
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					formattedTime = TimeFormatter.formatTime(seekPosition);
				}
				else
				{
					seekBar.setProgress(0);
				}
				setCurrentTime(formattedTime);

				// The total time is shown as 0:00 when the service reports no positive duration.
				seekPosition = audioService.getDuration();
				formattedTime = "0:00";
				if (seekPosition > 0)
				{
					formattedTime = TimeFormatter.formatTime(seekPosition);
				}
				setTotalTime(formattedTime);

				if (audioService.isPlaying())
				{
					// The updater posts itself again each second while playing, so one post here
					// keeps it running.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;

				if (this.playlist != null)
				{
					item = this.playlist.getItem(currentTrackIndex);
				}

				if (audioCacheService != null && item != null)
				{
					// The bar's max is not set on this path, so it keeps the value showTrack set
					// from item.duration.
					int position = audioCacheService.getPosition(item.uri);
					String formattedTime = "0:00";
					if (position > 0)
					{
						seekBar.setProgress(position);
						formattedTime = TimeFormatter.formatTime(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTime(formattedTime);
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// User drags move the service only when it is on this track, but the new
					// position is always stored so that a later play starts there.
					if (fromUser && audioService != null)
					{
						boolean isCurrentFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.currentTrackIndex == currentTrackIndex;
						if (isCurrentFile)
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));

						// save the position to the cache
						if (audioCacheService != null)
						{
							audioCacheService.setLevel(getCurrentFileUri(), progress);
						}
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

			// Ends by matching the play and pause buttons to whether this track is the one
			// playing.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentFile);
		}
	}

	/**
	 * Moves the seek bar and time text while this track plays and schedules itself every 1000 ms.
	 * The chain ends once the service is no longer playing, or once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// only do this if the service has been created and the player is active
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// update seekbar and current position
				boolean isCurrentFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentTrackIndex == currentTrackIndex;
				if (isCurrentFile)
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// if this was just playing, schedule the next update
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Lazy lookup that all seek bar users share; it returns null while the controls are absent.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// services
	private AudioService audioService;
	/**
	 * Service references, set by the connection callbacks and cleared in onStop or on disconnect.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * "Bound" flags turn true in the callbacks, and "Requested" flags turn true when bindService
	 * is called, which keeps a second bind from being issued while one is pending.
	 */
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;

	// service connections
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service object is read from the binder's reference. If it is gone, the method
			// returns without marking the service bound.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			if (audioService == null)
			{
				return;
			}

			audioServiceBound = true;
			setupSeekBar();

			// hand the local playlist to the service unless the service is busy with another one
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
				}
				else
				{
					if (!(servicePlaylist.playbackState == PlaybackState.Preparing
						|| servicePlaylist.playbackState == PlaybackState.Playing 
						|| servicePlaylist.playbackState == PlaybackState.Paused))
					{
						// the service's playlist is not active, so use the local playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();

				// Resumes blinking when the service is paused on the shown track, matching what
				// the paused broadcast would have done.
				boolean isCurrentTrack = audioService != null && playlist.getCurrentIndex() == currentTrackIndex;
				if (isCurrentTrack && audioService.state == PlaybackState.Paused)
				{
					// if this item matches the Playlist track
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
					{
						startBlinking();
					}
				}
			}
			else
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no local playlist, the service's playlist is adopted only if it uses player
				// type 2 and belongs to this activity class, by exact name or by name fragment,
				// and its current track is shown.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// adopt the service's playlist if it belongs to this activity
					String myName = Podcast_1586779968_f9bd898923_Episode.this.getClass().getName();
					if (myName.equals(servicePlaylist.activityClassName) || myName.contains(servicePlaylist.classNameFragment))
					{
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache service connection selects the cache files, shows the shown track's
			// status, and restores its stored position unless the playback service is on this
			// track, in which case setupSeekBar owns the position.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1586779968_f9bd898923_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null)
					{
						refreshStatus(item.uri);
						boolean isCurrentFile = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.currentTrackIndex == currentTrackIndex;
						if (!isCurrentFile)
						{
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Brings the controls in line with the service's state when a track is shown, in the same way
	 * as the STATE_CHANGED receiver. When the service is on another track, only the play button is
	 * shown.
	 */
	private void syncPlaybackState()
	{
		if (audioService == null)
		{
			return;
		}
		// The service's state belongs to another track, so only the play button is shown.
		if (!isCurrentPlaying())
		{
			updatePlayPauseButtons(false);
			stopBlinking();
			return;
		}

		updatePlayPauseButtons(audioService.isPlaying());

		PlaybackState audioPlayerState = audioService.getPlaybackState();
		if (audioPlayerState == PlaybackState.Playing)
		{
			setupSeekBar();
			stopBlinking();
			showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
		}
		else if (audioPlayerState == PlaybackState.Paused)
		{
			startBlinking();
			showCacheStatus(CacheState.PAUSED);
		}
		else if (audioPlayerState == PlaybackState.Stopped)
		{
			resetSeekBar();
			// After a stop, the seek bar is reset and then set again to the stored position, so a
			// resumable position stays visible.
			restoreProgress(getCurrentFileUri());
			stopBlinking();
			showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
		}
		else if (audioPlayerState == PlaybackState.Preparing)
		{
			boolean showLabel = false;
			stopBlinking();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(currentTrackIndex);
				if (item != null && item.isRemote())
				{
					if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
					{
						showLabel = true;
					}
				}
			}
			if (showLabel)
			{
				showStatusText(getString(R.string.buffering));
			}
		}
	}

	/**
	 * Each tick flips the current time between visible and invisible. blinkOn records the next
	 * state to apply.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrent != null)
			{
				timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created with the activity, so it runs posted work on the thread that constructed the
	 * activity; the delayed "deleted" status reset uses it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Key for all cache and status lookups. It returns "" when there is no playlist or no item at
	 * the shown index, and isCurrentFile and the receivers reject empty URIs.
	 */
	private String getCurrentFileUri()
	{
		String fromUri = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null)
			{
				fromUri = item.uri;
			}
		}
		return fromUri;
	}

	/**
	 * Shows the stored position, or 0:00 when there is none. Nothing changes if the cache service
	 * is not bound.
	 */
	private void restoreProgress(String fromUri)
	{
		if (audioCacheService != null)
		{
			// Get the current position from the cache
			int previousPosition = audioCacheService.getPosition(fromUri);
			if (previousPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(previousPosition);
				setCurrentTime(TimeFormatter.formatTime(previousPosition));
			}
			else
			{
				resetSeekBar();
			}
		}
	}

	/**
	 * Does nothing without a bound cache service.
	 */
	private void refreshStatus(String fromUri)
	{
		if (audioCacheService != null)
		{
			showCacheStatus(audioCacheService.getStatus(fromUri));
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * The bar hides itself once progress reaches max; for example, max 100 with progress 100 is
	 * GONE and progress 40 is VISIBLE.
	 */
	private void showDownloadProgress(int max, int newProgress)
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(newProgress);
			downloadProgress.setVisibility((newProgress < max) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns NONE without a cache service, so showTrack then hides the download bar.
	 */
	private CacheState getCacheStatus(String fromUri)
	{
		CacheState status = CacheState.NONE;
		if (audioCacheService != null)
		{
			// get the cache status of the file
			status = audioCacheService.getStatus(fromUri);
		}
		return status;
	}

	/**
	 * True when the service holds this playlist at the shown index, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isCurrentPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
	}

	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares with the playlist's own current index, not the service's track index.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
	}

	/**
	 * Used for cancel in the context menu and onPrepareOptionsMenu; a queued file counts as
	 * cancellable.
	 */
	private boolean isQueuedOrDownloading(String fromUri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheState status = audioCacheService.getStatus(fromUri);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String fromUri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheState status = audioCacheService.getStatus(fromUri);
		return status == CacheState.DOWNLOADING;
	}

	/**
	 * Blocks a new download while one is queued or running, when a copy exists, or while the file
	 * plays. It returns false without a cache service.
	 */
	private boolean canDownload(String fromUri)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheState status = audioCacheService.getStatus(fromUri);
		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING
			&& status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}

	/**
	 * Null or empty names never match, so a broadcast with no file is ignored.
	 */
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
	}

	/**
	 * STOPPED and READY clear the text, and every other state shows its label.
	 */
	private void showCacheStatus(CacheState cacheState)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY)
			{
				statusText.setText(cacheState.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	private TextView timeTotal;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private SeekBar seekBar;
	private View buttonsView;
	private TextView timeCurrent;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkOn;

	/**
	 * The service is started before binding so that it keeps playing after this activity unbinds.
	 * When it is already bound, no connection callback will run, so the seek bar is refreshed
	 * here.
	 */
	private void startPlaybackService(Intent intentPlay)
	{
		startService(intentPlay);

		if (!audioServiceBound)
		{
			audioBindRequested = true;
			bindService(intentPlay, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private void showStatusText(String newStatus)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(newStatus);
		}
	}

	/**
	 * The file's cache status wins over the given state unless it is NONE. For example, DOWNLOADED
	 * with PLAYING shows DOWNLOADED, and NONE with PLAYING shows PLAYING.
	 */
	private CacheState resolveCacheState(String fromUri, CacheState state)
	{
		CacheState cacheState;
		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getStatus(fromUri);
		}
		else
		{
			cacheState = CacheState.NONE;
		}
		if (cacheState != CacheState.NONE)
		{
			state = cacheState;
		}
		return state;
	}

	/**
	 * Fills the page for the track at index. An index with no item, including -1, returns before
	 * anything changes. currentTrackIndex is set first because the later helpers read it through
	 * getCurrentFileUri.
	 */
	private void showTrack(int index)
	{
		String title = "";
		String description = "";
		String date = "";

		if (playlist == null)
		{
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			return;
		}

		currentTrackIndex = index;

		title = item.title;
		description = item.description;
		if (item.date != null && item.date.length() > 0)
		{
			Date parsedDate = DateParser.parse(item.date);
			Date now = new Date();
			if (parsedDate != null)
			{
				// A parseable date becomes a relative span measured from now; an unparseable one
				// is shown as given.
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
					.toString();
			}
			else
			{
				date = item.date;
			}
		}

		TextView textTitle = (TextView)findViewById(R.id.title_text);
		if (textTitle != null)
		{
			textTitle.setText(title);
		}

		TextView textTrackNumber = (TextView)findViewById(R.id.track_text);
		if (currentTrackIndex != -1 && playlist != null)
		{
			// The label is one-based: index 0 in a playlist of 12 shows as track 1 of 12.
			String label = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
			if (textTrackNumber != null)
			{
				textTrackNumber.setText(label);
				textTrackNumber.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textTrackNumber != null)
			{
				textTrackNumber.setVisibility(View.GONE);
			}
		}

		TextView textDate = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (textDate != null)
			{
				textDate.setText(date);
				textDate.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textDate != null)
			{
				textDate.setVisibility(View.GONE);
			}
		}

		TextView textDescription = (TextView)findViewById(R.id.description_text);
		if (textDescription != null)
		{
			// A null description is replaced by the no_description text, while an empty one is
			// shown as it is.
			if (description == null)
			{
				textDescription.setText(getString(R.string.no_description));
			}
			else
			{
				textDescription.setText(description);
			}
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView textArtist = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (textArtist != null)
			{
				textArtist.setText(artist);
				textArtist.setVisibility(View.VISIBLE);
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
			if (textArtist != null)
			{
				textArtist.setVisibility(View.GONE);
			}
		}

		// show the cache status of this file
		refreshStatus(item.uri);
		// The download bar stays only for a file that is still downloading.
		if (getCacheStatus(item.uri) != CacheState.DOWNLOADING)
		{
			// hide the download progress unless the item is downloading
			hideDownloadProgress();
		}

		// item.duration is in seconds; the seek bar max uses thousandths, so 90 becomes 90000.
		if (item.duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}

		// Restore runs after the max is set, so setProgress does not clamp the stored position.
		restoreProgress(item.uri);

		// These steps follow restoreProgress, so each one sees the new track index and stored
		// position.
		updateGotoItem();

		updateMenuItems();

		syncPlaybackState();

		getActivityTitleForAnalytics();
		String activityType = "Podcast (" + ResourceLookup.getName(this, themeId) + ")";
	}

	private int tintColor = 0xdfffffff;

	/**
	 * With -1 the tint is read from the toolbar theme's text colour, and the previous tint is kept
	 * when that theme attribute is missing. Any other value is used as given. The tint is applied
	 * to the play and pause icons with SRC_IN and to the time, status, track and date text.
	 */
	private void applyTintColor(int newTintColor)
	{
		if (newTintColor == -1)
		{
			int paletteColor = -1;
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
				paletteColor = ThemeUtils.getTextColor(toolbarContext);
				tintColor = paletteColor;
			}
		}
		else
		{
			tintColor = newTintColor;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textCurrent = (TextView)findViewById(R.id.time_current);
		if (textCurrent != null)
		{
			textCurrent.setTextColor(tintColor);
		}
		TextView textStatus = (TextView)findViewById(R.id.status_text);
		if (textStatus != null)
		{
			textStatus.setTextColor(tintColor);
		}
		TextView textTotal = (TextView)findViewById(R.id.time_total);
		if (textTotal != null)
		{
			textTotal.setTextColor(tintColor);
		}

		TextView textTrack = (TextView)findViewById(R.id.track_text);
		if (textTrack != null)
		{
			textTrack.setTextColor(tintColor);
		}
		TextView textDate = (TextView)findViewById(R.id.date_text);
		if (textDate != null)
		{
			textDate.setTextColor(tintColor);
		}
	}

	private int toolbarColor;

	/**
	 * A background colour of -1 leaves the controls and header backgrounds unchanged. The text
	 * colour always goes to applyTintColor, where -1 again falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		if (bgColor != -1)
		{
			toolbarColor = bgColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyTintColor(textColor);
	}

	/**
	 * Adds the item only when no item with that id is present, so the same id never appears twice
	 * in the context menu.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId)
	{
		MenuItem item = menu.findItem(itemId);
		if (item == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
		}
	}
}
