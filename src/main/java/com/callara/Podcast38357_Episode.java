/*
 * Runs a podcast episode screen that shows one track of a shared playlist and lets the user play,
 * pause, stream, download, delete, rewind or share it. onStart fetches the playlist, loads the
 * track given by saved state or the TRACK_INDEX extra, binds the playback and cache services and
 * registers three local broadcast receivers; onStop saves the cache and undoes all of this.
 * Commands reach a bound service by direct calls and otherwise by started intents. Broadcasts
 * about the shown track drive the status text, seek bar, play/pause buttons and menus. trackIndex,
 * playlist and the two service references form the shared state.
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

import java.util.Date;

public class Podcast38357_Episode extends AndromoActivity
{
	/**
	 * Static, so every instance of this screen shares one helper; only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Handles the items added by onCreateContextMenu and returns true for each of them, so only
	 * unknown ids reach super. Download and delete work whether or not the cache service is bound:
	 * when unbound they start AudioCacheService with an intent carrying the URL in FROM_URI.
	 * Cancel has no such fallback and does nothing while the cache service is unbound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		Intent broadcast;

		switch (aItem.getItemId()) {
			case MENU_ITEM_PLAY_CURRENT:
				// Play follows playerType, which onStart reads from the default play mode
				// preference, so it may stream or start a download; the Stream item below forces
				// PlayerType.STREAM instead.
				playTrack(playerType);
				getActivityTitleForAnalytics();
				return true;
			case MENU_ITEM_STREAM_CURRENT:
				// Stream
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case MENU_ITEM_DOWNLOAD_CURRENT:
				// Download
				if (audioCacheService != null) {
					// The false argument matches the AUTOPLAY false sent by the fallback intent,
					// so both paths ask for the same plain download.
					audioCacheService.download(getCurrentFileUrl(), false);
				}
				else {
					broadcast = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					broadcast.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					broadcast.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(broadcast);
				}
				return true;
			case MENU_ITEM_CANCEL_DOWNLOAD:
				// Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case MENU_ITEM_DOWNLOAD_AND_PLAY_CURRENT:
				// Download & Play
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (null != audioItem) {
						// A fresh request code keeps this PendingIntent distinct: Android hands
						// back an existing PendingIntent when the request code and the intent,
						// extras aside, match, so a shared code could merge two tracks' autoplay
						// intents into one.
						int requestCode = IdGenerator.nextId();
						PendingIntent autoplayIntent = Podcast38357.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							// Hands the autoplay PendingIntent to the cache service; the fallback
							// intent carries the same object in AUTOPLAY_INTENT with AUTOPLAY
							// true, so both paths request a download tied to playing this track.
							audioCacheService.startDownload(getCurrentFileUrl(), false, true, autoplayIntent);
						}
						else {
							broadcast = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							broadcast.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
							broadcast.putExtra("com.callara.extra.AUTOPLAY", true);
							broadcast.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(broadcast);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case MENU_ITEM_PAUSE_CURRENT:
				// Pause
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case MENU_ITEM_STOP_CURRENT:
				// Stop
				if (isPlaylistPlaying()) {
					// Stop goes out as a started intent even when the service is bound, and only
					// when the service holds this playlist, so this screen never stops another
					// screen's playlist.
					broadcast = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(broadcast);
				}
				return true;
			case MENU_ITEM_SEEK_CURRENT_TO_BEGINNING:
				// Rewind
				if (isPlaylistPlaying()) {
					// isPlaylistPlaying already proved audioService non-null. The seek applies to
					// the service's current track, and that playlist item's stored level is set to
					// 0 so a later restoreProgress also shows the start; the visible bar is reset
					// only when the shown track is the one playing.
					audioService.seekTo(0);
					if (audioCacheService != null && null != playlist) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setLevel(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case MENU_ITEM_DELETE_CURRENT:
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileUrl());
				}
				else {
					broadcast = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					broadcast.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					startService(broadcast);
				}
				return true;
		}
		return super.onContextItemSelected(aItem);
	}
	
	@Override
	public void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);

		// Must be set before onStart, which registers all three receivers through it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up action bar
		setToolbarTitle(R.string.Podcast38357_activity_title);
		
		// Inflates the episode controls into the stub. setInflatedId(View.NO_ID) leaves the
		// inflated root with the id from its own layout rather than the stub's. If inflation gives
		// null the stub is hidden.
		ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
		if (music_controls != null) {
			music_controls.setLayoutResource(R.layout.episode_controls);
			music_controls.setInflatedId(View.NO_ID);
			View custom_main = music_controls.inflate();
			if (custom_main == null) {
				music_controls.setVisibility(View.GONE);
			}
		}

		// Each control is looked up only if not already cached. Registering it for a context menu
		// makes a long press open the track menu from onCreateContextMenu, while a tap goes to the
		// play or pause listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved by name only while it still holds -1, the field's unset marker.
		if (podcastId == -1) {
			podcastId = ResourceLookup.getId(this, "com.callara.Podcast38357");
		}

		// Restores the index written by onSaveInstanceState under Track. The track is shown now
		// only if a playlist is already held; otherwise onStart shows it after fetching the shared
		// playlist.
		if (aSavedInstanceState != null) {
			trackIndex = aSavedInstanceState.getInt("Track");

			if (playlist != null)
			{
				if (trackIndex != -1)
					loadTrack(trackIndex);
			}
		}

		// Runs only when a playlist exists but no track was restored. A missing TRACK_INDEX extra
		// gives -1, and loadTrack changes nothing unless the playlist returns an item for the
		// index.
		if (playlist != null && trackIndex == -1) {
			// see if we have a track index in the intent
			Intent intent = getIntent();
			if (intent != null) {
				int track_index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38357_PlaylistManager.getSharedPlaylist();
				loadTrack(track_index);
			}
		}
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyTint to take the text color of the toolbar theme, as no toolbar swatch has
		// arrived yet; onToolbarSwatchReady later applies the swatch's text color.
		applyTint(-1);
	}
	
	/**
	 * Rebuilt each time the menu opens, so the items follow the current cache and playback state.
	 * With the cache service unbound or no playlist held, nothing but the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu aMenu, View aV, ContextMenu.ContextMenuInfo aMenuInfo)
	{
		super.onCreateContextMenu(aMenu, aV, aMenuInfo);

		if (aMenu == null)
			return;
		
		// Build the menu from the action items
		
		aMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// Remote items not yet downloaded get download, cancel, stream, pause and stop choices;
		// local files, assets, downloaded files and a missing item fall to the else branch with
		// play, pause and stop.
		if (audioCacheService != null && null != playlist) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
				// Download options
				if (downloadAllowed && canDownload(getCurrentFileUrl())) {
					addMenuItem(aMenu, MENU_ITEM_DOWNLOAD_AND_PLAY_CURRENT, R.string.audio_context_menu_download_and_play);
					addMenuItem(aMenu, MENU_ITEM_DOWNLOAD_CURRENT, R.string.audio_context_menu_download);
				}
				// Cancel appears while the file is queued or downloading, even when
				// downloadAllowed is false.
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					// Cancel download
					addMenuItem(aMenu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				if (audioCacheService != null) {
					CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFileUrl());
					// Stream is offered only when the cache state is none of the five listed, for
					// example NONE, QUEUED, CANCELLED or ERROR.
					boolean startStream =
							status != CacheItem.CacheState.STREAMING &&
									status != CacheItem.CacheState.DOWNLOADING &&
									status != CacheItem.CacheState.DOWNLOADED &&
									status != CacheItem.CacheState.PLAYING &&
									status != CacheItem.CacheState.PAUSED;
					if (startStream) {
						addMenuItem(aMenu, MENU_ITEM_STREAM_CURRENT, R.string.audio_context_menu_stream);
					}
				}
				// isCurrentTrackPlaying is true only with a non-null audioService, so the &&
				// guards the calls on it here and below.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					// Pause
					addMenuItem(aMenu, MENU_ITEM_PAUSE_CURRENT, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					// Stop
					addMenuItem(aMenu, MENU_ITEM_STOP_CURRENT, R.string.audio_context_menu_stop);
				}
			} else {
				// With no service bound isCurrentTrackPlaying is false, so the inner condition
				// holds without touching audioService and Play is always offered.
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						// Play
						addMenuItem(aMenu, MENU_ITEM_PLAY_CURRENT, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						// Play
						addMenuItem(aMenu, MENU_ITEM_PLAY_CURRENT, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						// Pause
						addMenuItem(aMenu, MENU_ITEM_PAUSE_CURRENT, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						// Stop
						addMenuItem(aMenu, MENU_ITEM_STOP_CURRENT, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered once the seek bar shows any progress above zero, whether or not
			// the track is playing.
			if (seekBar != null && seekBar.getProgress() > 0)
				// Rewind to beginning
				addMenuItem(aMenu, MENU_ITEM_SEEK_CURRENT_TO_BEGINNING, R.string.audio_context_menu_rewind);

			// Delete depends only on whether the file is in the cache, so it can appear after
			// either branch above.
			if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
				// Delete
				addMenuItem(aMenu, MENU_ITEM_DELETE_CURRENT, R.string.audio_context_menu_delete);
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// The handles are kept so onPrepareOptionsMenu, updateMenuItems and updateGoToTrackItem
		// can change visibility later; they stay null until this runs, and each of those methods
		// checks for null.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// shareEnabled starts true; when it is false the share item is removed from the inflated
		// menu.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDestroy()
	{
		// The blink timer would otherwise keep running and hold this screen.
		if (blinker != null)
			blinker.stop();
		super.onDestroy();
	}

	/**
	 * Runs when the activity receives a new intent while it exists. setIntent makes later
	 * getIntent calls, such as the one in onStart, see the new extras.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast38357_PlaylistManager.getSharedPlaylist();
			// A null shared playlist keeps the playlist already held.
			if (playlist != null)
				this.playlist = playlist;

			int track_index = intent.getIntExtra("TRACK_INDEX", -1);
			// -1, the default for a missing extra, keeps the track already on screen.
			if (track_index != -1)
			{
				loadTrack(track_index);
			}
		}
	}

	/**
	 * Handles the options menu. Most items act and return true at once; preferences and share only
	 * build an intent and break to the shared startActivity at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		// Handle item selection
		switch (item.getItemId()) {

			case R.id.goto_current_track:
				// Go to current track
				if (playlist != null) {
					// getCurrentIndex is the playlist's own current track; -1 means none, which a
					// toast reports instead of loading anything.
					int track_index = playlist.getCurrentIndex();
					if (track_index != -1)
						loadTrack(track_index);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			case R.id.rewind:
				// Same steps as the Rewind context item: the service's track is sought to 0, its
				// stored level set to 0, and the visible bar reset only when the shown track is
				// the one playing.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && null != playlist) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setLevel(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlaylistPlaying()) {
					Intent broadcast = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(broadcast);
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false);
				}
				else {
					Intent broadcast = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					broadcast.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					broadcast.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(broadcast);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileUrl());
				}
				else {
					Intent broadcast = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					broadcast.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					startService(broadcast);
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			// Builds the share text. With a playlist and an item, title T, artist A, no album and
			// a parseable date give "T (A, <short date>) <uri>"; only a parseable date gives "T
			// (<short date>) <uri>"; no artist, album or date gives "T <uri>". Without a playlist
			// the activity title is shared; with a playlist but no item at trackIndex the track
			// text is empty.
			case R.id.share:
				String post_text = "";
				String activity_title = getTitle().toString();
				
				String track = activity_title;
				
				String title = null;
				String artist = null;
				String album = null;
				AudioItem audioItem = null;
				
				if (null != playlist) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						title = audioItem.title;
						artist = audioItem.artist;
						album = audioItem.album;
						String date = audioItem.date;
						boolean have_artist = artist != null && artist.length() > 0;
						boolean have_album = album != null && album.length() > 0;
						boolean have_date = date != null && date.length() > 0;
						if (have_artist || have_album || have_date) {
							String artist_album = title + " (";
							if (have_artist) {
								artist_album += artist;
								if (have_album)
									artist_album += ", " + album;
								if (have_date) {
									// DateParser may return null; then no date is appended, so an
									// artist with an unparseable date still yields "T (A)".
									Date date_date = DateParser.parse(date);
									if (date_date != null)
										artist_album += ", " + DateUtils.formatDateTime(this, date_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (have_album) {
								artist_album += album;
								if (have_date) {
									Date date_date = DateParser.parse(date);
									if (date_date != null)
										artist_album += ", " + DateUtils.formatDateTime(this, date_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (have_date) {
								// With only a date no comma is needed after the opening
								// parenthesis; if parsing fails here the text becomes "T ()".
								Date date_date = DateParser.parse(date);
								if (date_date != null)
									artist_album += DateUtils.formatDateTime(this, date_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							artist_album += ")";
							title = artist_album;
						}
						post_text = title + " ";
						post_text += audioItem.uri;
					}
				
					track = post_text;
				}
				// Listening to: track
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// listening_to is a format string that takes the track text as its one argument.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, track));
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Recomputes visibility each time the menu is prepared, while updateMenuItems adjusts the same
	 * items between showings.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToTrackItem != null) {
			if (null != playlist && audioService != null) {
				boolean playlist_playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int current_track = playlist.getCurrentIndex();
				// Go-to-track shows only when the service holds this playlist, it has a current
				// track and that track differs from the shown one; shown index 2 while index 5
				// plays makes it visible.
				goToTrackItem.setVisible(playlist_playing && current_track != -1 && current_track != trackIndex);
			}
			else
				goToTrackItem.setVisible(false);
		}

		// Download items need downloadAllowed, a bound cache service and a playlist; otherwise all
		// three are hidden.
		if (downloadAllowed && audioCacheService != null && null != playlist) {
			boolean show_download_menu = false;
			String uri = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download items need a remote item not yet downloaded; delete depends only on the
			// downloaded state below.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(uri)) {
				show_download_menu = true;
			}
			if (downloadItem != null)
				downloadItem.setVisible(show_download_menu && canDownload(uri));
			// Cancel uses the queued-or-downloading test here, whereas updateMenuItems uses the
			// DOWNLOADING state alone.
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(show_download_menu && isQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
		}
		else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Saved so onCreate can restore the shown track after recreation; -1 is saved when no
		// track was loaded.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Prepares the screen each time it becomes visible: reloads the track, rereads playerType from
	 * the default play mode preference, binds each service that is neither bound nor pending, and
	 * registers the receivers. A connection that already exists does not call onServiceConnected
	 * again, which is why the cache files are reselected here directly.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Fetched only when none is held, so a playlist adopted from the service in
		// onServiceConnected survives a stop and start.
		if (playlist == null)
			playlist = Podcast38357_PlaylistManager.getSharedPlaylist();
		
		if (playlist != null) {
			int track_index;
			// A track already chosen is reloaded so its views refresh after the screen was hidden;
			// only without one is the launch intent's TRACK_INDEX consulted.
			if (trackIndex != -1) {
				track_index = trackIndex;
				loadTrack(track_index);
			}
			else {
				// see if we have a track index in the intent
				Intent intent = getIntent();
				if (intent != null) {
					track_index = intent.getIntExtra("TRACK_INDEX", -1);
					if (track_index != -1)
						loadTrack(track_index);
				}
			}
		}
		
		// Initialize default player type
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// audioBindRequested blocks a second bindService while the first connection is still
		// pending; onStop clears both flags.
		if (! audioServiceBound && ! audioBindRequested) {
			audioBindRequested = true;
			Intent broadcast = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
			// PLAYER_TYPE 2 is the same value this screen sends with every PLAY intent and checks
			// in state broadcasts and in onServiceConnected.
			broadcast.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			// This creates the service only; lifecycle is otherwise determined by the binding/unbinding
			bindService(broadcast, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Unlike the audio service, the cache service is both started and bound.
		if (! cacheBound && ! cacheBindRequested) {
			cacheBindRequested = true;
			Intent broadcast = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(broadcast);
			// Lifecycle independent of binding/unbinding
			bindService(broadcast, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {
			// The same selection of cache files that cacheConnection makes on connect.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38357_cache.dat");
		}
		// Each receiver field is null only while unregistered; onStop unregisters and nulls it, so
		// each start registers one receiver of each kind.
		if (audioServiceReceiver == null) {
			// Listen for local service broadcasts
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.callara.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		// Download progress, cancellation and errors from the file downloader, matched by FROM_URI
		// in FileDownloaderReceiver.
		if (fileDownloaderReceiver == null) {
			// Listen for local service broadcasts
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		// Cache events; DOWNLOADED and ALREADY_IN_CACHE share one handler in
		// AudioCacheServiceReceiver.
		if (audioCacheReceiver == null) {
			// Listen for local service broadcasts
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}
		// Before the audio service connects, updateSeekBar only looks up the bar and returns;
		// onServiceConnected calls it again once bound.
		updateSeekBar();
	}

	/**
	 * Saves the cache while audioCacheService still refers to the bound service, then unbinds both
	 * services, unregisters the receivers and drops the cached status and seek bar views, which
	 * are looked up again on demand.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Serialize cache
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbinds even while the connection is still pending, because bindService was already
		// called for it.
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// With seekBar null, a pending progressUpdater run returns at once, which ends its repost
		// chain.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Ids of the context menu items; they must stay distinct because onContextItemSelected
	 * switches on them and addMenuItem uses them to avoid duplicates.
	 */
	private final int MENU_ITEM_PLAY_CURRENT = 15;
	private final int MENU_ITEM_STREAM_CURRENT = 14;
	private final int MENU_ITEM_DOWNLOAD_CURRENT = 12;
	private final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private final int MENU_ITEM_DOWNLOAD_AND_PLAY_CURRENT = 11;
	private final int MENU_ITEM_PAUSE_CURRENT = 16;
	private final int MENU_ITEM_STOP_CURRENT = 17;
	private final int MENU_ITEM_SEEK_CURRENT_TO_BEGINNING = 18;
	private final int MENU_ITEM_DELETE_CURRENT = 19;

	/**
	 * Static, so one value is shared by every instance; it gates the Download items of the context
	 * menu and all three download items in onPrepareOptionsMenu.
	 */
	private static boolean downloadAllowed;

	int podcastId = -1;
	/**
	 * -1 means no track loaded; loadTrack sets it only for an index that yields an item.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	
	/**
	 * Replaced in onStart by the default play mode preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created with the activity, so it posts to that thread; only the delayed status restore after
	 * a delete uses it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * These stay null until onCreateOptionsMenu runs.
	 */
	private MenuItem goToTrackItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set in audioConnection and cleared in onStop and on disconnect; callers test it for null
	 * first.
	 */
	private AudioService audioService;
	/**
	 * True only after a non-null service arrives; audioBindRequested covers the time between
	 * bindService and that callback.
	 */
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	/**
	 * Null while unbound, in which case download and delete fall back to started intents.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Background color of the last toolbar swatch, applied to the controls and the episode header.
	 */
	private int toolbarColor;
	/**
	 * Tint kept when the toolbar theme yields no color; applyTint replaces it.
	 */
	private int toolbarTint = 0xdfffffff;

	/**
	 * cacheBound is set when the connection arrives, even if the service reference is null;
	 * cacheBindRequested guards a pending bind.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	/**
	 * These views are looked up lazily by their setters and getters; onStop resets statusText and
	 * seekBar to force a new lookup.
	 */
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;

	/**
	 * Flipped by each blinker tick to alternate the current time text.
	 */
	private boolean blinkVisible;
	
	/**
	 * Comes from Podcast38357_PlaylistManager or is adopted from the audio service; trackIndex
	 * indexes into it.
	 */
	private Playlist playlist;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Area holding the buttons; updatePlayPauseButtons switches its click listener between play
	 * and pause.
	 */
	private View buttonsView;
	
	/**
	 * Adds an item only if its id is not in the menu yet, so a rule that requests Pause twice
	 * still yields one entry. Group and order are both 0, so items appear in the order added.
	 */
	private static void addMenuItem(ContextMenu aMenu, int aItemID, int aStringID)
	{
		if (aMenu.findItem(aItemID) == null) {
			aMenu.add(0, aItemID, 0, aStringID);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38357_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// keep system bar colors intact, don't Toolbar-theme them for this activity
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
		return true;
	}

	/**
	 * Delegates to the shared navigationHelper with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");

	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Reloads the content ad into contentAdLayout after the base class's delayed ad handling, the
	 * same call onCreate makes.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A bgColor of -1 leaves the controls' and header's backgrounds as they are; only the text
	 * tint changes.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout music_controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (music_controls != null)
				music_controls.setBackgroundColor(toolbarColor);
			LinearLayout episode_header = (LinearLayout)this.findViewById(R.id.episode_header);
			if (episode_header != null)
				episode_header.setBackgroundColor(toolbarColor);
		}
		applyTint(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	// View.OnClickListener implementations
	private class PlayClickListener implements View.OnClickListener
	{
		/**
		 * Starts playback in the default mode, as the Play context item does.
		 */
		@Override
		public void onClick(View aV)
		{
			playTrack(playerType);
			getActivityTitleForAnalytics();
		}
	}

	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View aV)
		{
			pausePlayback();
		}
	}

	/**
	 * Single listener instances that updatePlayPauseButtons swaps on buttonsView.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	
	// Play, stream or download the current track depending on its cache state and the player type
	private void playTrack(PlayerType player_type)
	{
		// Nothing happens without a playlist or for an index the playlist rejects. A bound service
		// first receives this playlist with player type 2 and is marked active, so the TRACK_INDEX
		// in the PLAY intent refers to this playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			Intent broadcast;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				CacheItem.CacheState status = CacheItem.CacheState.NONE;
				// Local files and assets play at once with no cache check; both branches send the
				// same PLAY intent.
				if (audioItem.isLocalFile()) {
					// Preloaded file
					broadcast = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					broadcast.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					broadcast.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					// Playback starts from the seek bar's progress, which loadTrack restored from
					// the cache, so a track resumes where the bar shows; the same position is
					// stored as the cache level.
					int seek_to = getSeekPosition();
					broadcast.putExtra("com.callara.extra.SEEK_TO", seek_to);
					if (audioCacheService != null)
						audioCacheService.setLevel(audioItem.uri, seek_to);
					// The status is shown right away, before the service confirms; the next
					// STATE_CHANGED broadcast replaces it.
					status = CacheItem.CacheState.PLAYING;
					setStatusText(status);
					startAndBind(broadcast);
				}
				else if (audioItem.isAsset()) {
					// Preloaded file
					broadcast = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					broadcast.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					broadcast.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					int seek_to = getSeekPosition();
					broadcast.putExtra("com.callara.extra.SEEK_TO", seek_to);
					if (audioCacheService != null)
						audioCacheService.setLevel(audioItem.uri, seek_to);
					status = CacheItem.CacheState.PLAYING;
					setStatusText(status);
					startAndBind(broadcast);
				}
				else {
					// Remote items need the cache service; without it a toast reports the cache as
					// unavailable and nothing plays.
					if (audioItem.isRemote()) {
						int seek_to;
						if (audioCacheService != null) {
							// A downloaded file plays from the cache whatever player_type asks
							// for.
							if (audioCacheService.isDownloaded(audioItem.uri)) {
								broadcast = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								broadcast.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
								broadcast.putExtra("com.callara.extra.PLAYER_TYPE", 2);
								seek_to = getSeekPosition();
								broadcast.putExtra("com.callara.extra.SEEK_TO", seek_to);
								audioCacheService.setLevel(audioItem.uri, seek_to);
								// Shows PLAYING unless the service is already streaming this very
								// file, in which case STREAMING stays visible.
								if (audioService == null || ! this.isCurrentFile(audioService.getCurrentItem().uri) || ! audioService.isStreaming())
									status = CacheItem.CacheState.PLAYING;
								else
									status = CacheItem.CacheState.STREAMING;
								setStatusText(status);
								startAndBind(broadcast);
							}
							else {
								// Stream
								if (player_type == PlayerType.STREAM) {
									broadcast = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									broadcast.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
									broadcast.putExtra("com.callara.extra.PLAYER_TYPE", 2);
									seek_to = getSeekPosition();
									broadcast.putExtra("com.callara.extra.SEEK_TO", seek_to);
									audioCacheService.setLevel(audioItem.uri, seek_to);
									// Shows STREAMING unless the service already plays the cached
									// copy of this file.
									if (audioService == null || ! this.isCurrentFile(audioService.getCurrentItem().uri) || ! audioService.isPlayingCachedFile())
										status = CacheItem.CacheState.STREAMING;
									else
										status = CacheItem.CacheState.PLAYING;
									setStatusText(status);
									startAndBind(broadcast);
								} else {
									// Download
									if (canDownload(audioItem.uri)) {
										// Download mode: the file must be in a downloadable cache
										// state, have a non-empty URI and external storage must be
										// available; the seek position is stored as its cache
										// level first. A false result from download is reported by
										// a toast.
										if (audioItem.uri != null && audioItem.uri.length() > 0) {
											boolean isExternalStorageAvailable = StorageUtils.isExternalStorageAvailable();
											if (isExternalStorageAvailable) {
												audioCacheService.setLevel(audioItem.uri, getSeekPosition());
												boolean downloading = audioCacheService.download(audioItem.uri, true);
												if (! downloading)
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
											else
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
						else
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Pauses only when the service plays this playlist at the shown index. The cache status is set
	 * to PAUSED before the PAUSE intent goes out, so the cache holds it before the service
	 * broadcasts its state.
	 */
	private void pausePlayback()
	{
		// Pause the current file
		boolean playlist_playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		if (playlist_playing) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);

			Intent broadcast = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(broadcast);
		}
	}
	
	/**
	 * Returns the seek bar's progress, or 0 when the bar is not in the layout.
	 */
	private int getSeekPosition()
	{
		int seek_to = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) 
			seek_to = seekBar.getProgress();
		return seek_to;
	}

	/**
	 * Handles playback broadcasts: state changes, positions, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			AudioService.PlaybackState state;
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				// STATE carries a PlaybackState constant name; PLAYER_TYPE defaults to 0, which
				// never matches 2.
				String state_name = intent.getStringExtra("com.callara.extra.STATE");
				int player_type = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				// Only a broadcast with player type 2 for this playlist's current item, when that
				// item is the shown track, updates the state below; any other state broadcast
				// resets the screen to not playing.
				AudioItem current_item = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
				// Update on streaming playback completed only if it's our current track
				if (player_type == 2 && playlist != null && current_item != null && playlist.getCurrentIndex() == trackIndex && current_item.isSameAs(playlist.getCurrentItem())) {
					// valueOf needs an exact constant name; a missing or unknown STATE throws
					// here.
					state = AudioService.PlaybackState.valueOf(state_name);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					// Playing: updateSeekBar restarts the one-second progress updater,
					// startBlinking keeps the time steady, and a cache state such as DOWNLOADED is
					// shown in place of PLAYING.
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						CacheItem.CacheState cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
						setStatusText(cacheStatus);
						updateGoToTrackItem();
					}
					else if (state == AudioService.PlaybackState.Paused) {
						// Paused: stopBlinking starts the blink timer, so the current time flashes
						// while paused.
						stopBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						// Stopped: the bar returns to 0 and a stored cache state, if any, replaces
						// the blank STOPPED label.
						resetProgress();
						startBlinking();
						CacheItem.CacheState cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
						setStatusText(cacheStatus);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							// Buffering is shown only for remote files not in the cache.
							if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || ! audioCacheService.isDownloaded(audioItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				else {
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.callara.extra.FILE");
				// Only positions for the shown file's URL move the bar; each one is also stored as
				// the file's cache level, so it survives leaving the screen.
				if (isCurrentFile(fileName)) {
					int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setLevel(fileName, position);
					}
				}
			}
			else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
				int track_index = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				// Reloads only when the service moved to a different index of this playlist, so a
				// repeat broadcast does not redraw the screen.
				if (track_index != trackIndex && isPlaylistPlaying()) {
					loadTrack(track_index);
				}
			}
			else if ("com.callara.broadcast.ERROR".equals(action)) {
				// Errors are shown whenever the service is bound, without checking which track
				// failed.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Reports download progress, cancellation and errors for the shown file only, matched by the
	 * FROM_URI extra.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						long progress_bytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
						long total_bytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
						// With a known total the text shows both sizes and the bar spans the
						// total. Both values pass through toProgressValue so max and progress
						// share one scale; the bar stays visible while the converted progress is
						// below the converted total and hides once it reaches it.
						if (total_bytes > 0) {
							String progress_string = TimeFormatter.formatProgress(context, progress_bytes, total_bytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(progress_string);
							int iProgress = TimeFormatter.toProgressValue(progress_bytes);
							int iSize = TimeFormatter.toProgressValue(total_bytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(iSize);
								downloadProgress.setProgress(iProgress);
								downloadProgress.setVisibility(iProgress < iSize ? View.VISIBLE : View.GONE);
							}
						}
						else {
							// Total unknown or 0: only the byte count is shown and the bar is left
							// as it is.
							String progress_string = TimeFormatter.formatBytes(context, progress_bytes, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(progress_string);
						}

						// Refreshes download, cancel and delete visibility as the download moves
						// on.
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						hideProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// A non-empty ERROR_MESSAGE is shown through the error_message format;
						// otherwise the generic ERROR label is used.
						String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						hideProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * Reflects cache events for the shown file: cache loads, download start and finish, deletion,
	 * cancellation, errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
				if (fileName != null) {
					// Only the two cache files this screen selects with setCurrentFile and
					// preloadFile trigger a menu refresh.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38357_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// Download finished or already cached: the progress bar goes away and the
						// menus switch from download to delete.
						hideProgress();
						updateMenuItems();
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						// Stores the live player position with the DOWNLOADED status when the
						// service plays or pauses this track; -1 keeps the old level and only
						// updates the status.
						if (fromUri != null && audioCacheService != null && null != playlist) {
							int position = -1;
							if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
								position = audioService.getCurrentPosition();
							if (position != -1)
								audioCacheService.setLevelWithStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
							else
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// The deleted message stays for 4500 ms, after which the posted runnable
						// restores a regular status.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									CacheItem.CacheState cacheStatus;
									// The runnable reads the service fields when it runs, not when
									// posted: a playing or paused service wins over the cache
									// state, and if both services were unbound meanwhile only the
									// menus update.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											cacheStatus = CacheItem.CacheState.PLAYING;
											setStatusText(cacheStatus);
										}
										else if (audioService.isPaused()) {
											cacheStatus = CacheItem.CacheState.PAUSED;
											setStatusText(cacheStatus);
										}
										else if (audioCacheService != null) {
											cacheStatus = audioCacheService.getStatus(getCurrentFileUrl());
											setStatusText(cacheStatus);
										}
									}
									else if (audioCacheService != null) {
										cacheStatus = audioCacheService.getStatus(getCurrentFileUrl());
										setStatusText(cacheStatus);
									}
									updateMenuItems();
								}
							}, 4500);
						}
						// The toast appears at once, alongside the deleted status.
						Toast.makeText(Podcast38357_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUrl = intent.getStringExtra("com.callara.extra.FILE");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						String cacheStateName = intent.getStringExtra("com.callara.extra.STATUS");
						if (cacheStateName != null) {
							// STATUS must be an exact CacheState constant name; an unknown name
							// throws in valueOf.
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(cacheStateName);
							setStatusText(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * Moves the bar and time text once a second while the service plays the shown track. It
	 * reposts itself only while playing, so pausing, stopping, unbinding or onStop clearing
	 * seekBar ends the chain; updateSeekBar starts it again.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar == null)
				return;

			if (audioService == null)
				return;

			// Update the progress bar
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playingCurrentTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
				if (playingCurrentTrack) {
					int playerPosition = audioService.getCurrentPosition();
					// A position of 0 or below shows 0:00.
					if (playerPosition > 0) {
						seekBar.setProgress(playerPosition);
						setCurrentTimeText(TimeFormatter.formatTime(playerPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Re-enqueue ourselves
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Resolves the most specific CacheState for the given URL. If
	 * AudioCacheService has an explicit status (not NONE), use it directly.
	 * Otherwise apply the caller-supplied default.
	 */
	private CacheItem.CacheState resolveCacheStatus(String fileUrl, CacheItem.CacheState fallback) {
		CacheItem.CacheState cached = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			cached = audioCacheService.getStatus(fileUrl);
		// With no cache service bound, cached stays NONE and the fallback is returned.
		return cached != CacheItem.CacheState.NONE ? cached : fallback;
	}

	/**
	 * Finds the bar once and reuses it until onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Colors the controls and texts with one tint. -1 means take the text color of the toolbar
	 * theme; if the theme attribute resolves to 0, toolbarTint keeps its current value. SRC_IN
	 * keeps each icon's shape but replaces its color with the tint.
	 */
	private void applyTint(int tintColor) {
		if (tintColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context primaryColors = ThemeUtils.getThemedContext(this, toolbarTheme);
				tintColor = ThemeUtils.getTextColor(primaryColors);
				toolbarTint = tintColor;
			}
		}
		else
			toolbarTint = tintColor;
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarTint);
		}
		// This local lookup shadows the statusText field and leaves the field unchanged.
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(toolbarTint);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(toolbarTint);
		}
		TextView titleText = (TextView)findViewById(R.id.track_text);
		if (titleText != null) {
			titleText.setTextColor(toolbarTint);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(toolbarTint);
		}
	}

	/**
	 * Receives the audio service binding: reconciles playlists, refreshes the seek bar and menu,
	 * and adopts the service's playlist when this screen has none.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			// If the binder's reference yields no service, the bind counts as not done and
			// audioServiceBound stays false.
			if (audioService == null)
				return;
			audioServiceBound = true;
			// Check status
			updateSeekBar();
			// With a playlist of our own: an empty service gets ours, the same playlist is taken
			// from the service so index and state match, and a different playlist replaces the
			// service's only when that one is not preparing, playing or paused.
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// not playing or nothing in playlist, send ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(currentPlaylist))
					// same playlist, update ours with theirs
					playlist = currentPlaylist;
				else if (!(currentPlaylist.playbackState == AudioService.PlaybackState.Preparing
						|| currentPlaylist.playbackState == AudioService.PlaybackState.Playing
						|| currentPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
					// different lists and not the same list and not playing, send ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Lets onPrepareOptionsMenu recompute the go-to-track item now that the service is
				// known.
				supportInvalidateOptionsMenu();
				// If the shown track is paused in the service, the blink timer starts, as in the
				// Paused state broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem playbackItem = playlist.getCurrentItem();
					if (playbackItem != null) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (playbackItem.isSameAs(currentItem)) {
							stopBlinking();
						}
					}
				}
			}
			else {
				Playlist currentPlaylist = audioService.getPlaylist();
				// Without a playlist of our own, the service's list is adopted only for player
				// type 2 and when it belongs to this activity class, by exact name or by
				// containing classNameFragment; its current track is then shown.
				if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityClassName = Podcast38357_Episode.this.getClass().getName();
					if (activityClassName.equals(currentPlaylist.activityClassName) || activityClassName.contains(currentPlaylist.classNameFragment)) {
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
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

	/**
	 * Receives the cache service binding, selects the cache files and shows the stored status for
	 * the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Set even if the reference yields null, so onStop still unbinds.
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38357_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
						// The stored position is restored only when the service is not on this
						// track; otherwise the live position from the service governs the bar.
						boolean isPlaybackTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (! isPlaybackTrack) {
							restoreProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private void updateCacheStatus(String fileName)
	{
		if (audioCacheService != null) {
			CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fileName);
			setStatusText(cacheStatus);
		}
	}

	/**
	 * Shows the position stored for the file: a positive value moves the bar, 0 or below resets it
	 * to 0:00. Without the cache service nothing changes.
	 */
	private void restoreProgress(String fileName)
	{
		int position;
		if (audioCacheService != null) {
			position = audioCacheService.getPosition(fileName);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}

	/**
	 * Starts the blink timer, making the current time text alternate; used for paused playback.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the blink timer and makes the time text visible, so it is not left hidden mid-blink.
	 * Does nothing until currentTimeText has been found.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick applies blinkVisible and then flips it, so the text shows on one tick and hides on
	 * the next; BlinkTimer sets the tick interval.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Update the current time text visibility
			if (currentTimeText != null) {
				currentTimeText.setVisibility(Podcast38357_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Podcast38357_Episode.this.blinkVisible = ! Podcast38357_Episode.this.blinkVisible;
			}
		}
	});

	/**
	 * Brings buttons, seek bar and status text in line with the service state when a track is
	 * loaded; it does nothing while unbound. A track the service is not on shows as not playing.
	 */
	private void syncWithService()
	{
		if (audioService == null)
			return;
		// Returns after showing the play button, so no state from another track appears.
		if (! isCurrentTrackPlaying()) {
			updatePlayPauseButtons(false);
			startBlinking();
			return;
		}

		CacheItem.CacheState cacheStatus;
		AudioService.PlaybackState state;

		updatePlayPauseButtons(audioService.isPlaying());

		// Same per-state handling as the STATE_CHANGED broadcast, taken from the service's current
		// state when a track is loaded.
		state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlinking();
			cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
			setStatusText(cacheStatus);
		}
		else if (state == AudioService.PlaybackState.Paused) {
			stopBlinking();
			cacheStatus = CacheItem.CacheState.PAUSED;
			setStatusText(cacheStatus);
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlinking();
			cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
			setStatusText(cacheStatus);
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || ! audioCacheService.isDownloaded(audioItem.uri)))
					setStatusMessage(getString(R.string.buffering));
			}
		}
	}
	
	/**
	 * Syncs the bar with the service and installs the drag listener. It always looks the bar up
	 * again, unlike getSeekBar, so it recovers after onStop cleared the field. Without the bar or
	 * the service it returns before changing anything.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null)
			return;
		
		boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean playingCurrentTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
		AudioItem audioItem;
		// Update the progress bar
		if (audioService.isPrepared() && playingCurrentTrack) {
			// For the playing track the bar spans the service's duration and shows its live
			// position; progressUpdater is posted only while playing.
			seekBar.setMax(audioService.getDuration());
			int playerPosition = audioService.getCurrentPosition();
			if (playerPosition > 0) {
				seekBar.setProgress(playerPosition);
				setCurrentTimeText(TimeFormatter.formatTime(playerPosition));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int total_time_millis = audioService.getDuration();
			if (total_time_millis > 0)
				setTotalTimeText(TimeFormatter.formatTime(total_time_millis));
			else
				setTotalTimeText("0:00");

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			// Not playing this track: the bar shows the cache's stored position; with no cache
			// service only the bar is reset and the time text stays as it was.
			if (playlist != null)
				audioItem = playlist.getItem(trackIndex);
			else
				audioItem = null;
			if (audioCacheService != null && audioItem != null) {
				int position = audioCacheService.getPosition(audioItem.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else {
				seekBar.setProgress(0);
			}

		}
		
		// A new listener is set on every call, replacing the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				// Only user drags count. The service seeks only when it plays the shown track;
				// otherwise the position is just shown and stored, and getSeekPosition starts the
				// next play there.
				if (fromUser && audioService != null) {
					boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingCurrentTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
					if (playingCurrentTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatTime(progress));
					if (audioCacheService != null) {
						audioCacheService.setLevel(getCurrentFileUrl(), progress);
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

		// Pause is shown only when the service is playing the shown track.
		updatePlayPauseButtons(audioService.isPlaying() && playingCurrentTrack);
	}

	/**
	 * URL of the item at trackIndex, used to match broadcasts and as the cache key; empty when
	 * there is no playlist or item.
	 */
	private String getCurrentFileUrl()
	{
		if (null != playlist) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}
		return "";
	}

	/**
	 * Shows exactly one of play or pause and points buttonsView's click at the matching listener,
	 * so a tap on the area toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setStatusText(CacheItem.CacheState cacheState)
	{
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show an empty status; every other state shows its label.
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(cacheState.getLabel(this));
		}
	}

	private void setStatusMessage(String text)
	{
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void hideProgress()
	{
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the service holds this playlist, whatever its playback state or track.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Also requires the service's current index to be the shown one; it does not tell playing from
	 * paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Uses only the playlist's own current index, without the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Null and empty names never match.
	 */
	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl());
	}

	private boolean isDownloading(String fileUrl) {
		return audioCacheService != null && audioCacheService.getStatus(fileUrl) == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fileUrl) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUrl);
		return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Download is possible unless the file is queued, downloading, downloaded or playing; NONE,
	 * PAUSED, CANCELLED or ERROR allow it. False while unbound.
	 */
	private boolean canDownload(String fileUrl) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
		boolean startDownload =
				status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING;
		return startDownload;
	}

	/**
	 * Changes visibility and invalidates the menu only on a change, so repeated Playing broadcasts
	 * cause no redraw.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean isVisible = goToTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && ! isCurrentTrack();
			if (isVisible != shouldBeVisible) {
				goToTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Adjusts download, cancel and delete visibility between menu showings and invalidates the
	 * menu only if one changed. Unlike onPrepareOptionsMenu it does not check downloadAllowed, and
	 * cancel here follows the DOWNLOADING state alone.
	 */
	private void updateMenuItems() {
		boolean requestInvalidate = false;
		if (audioCacheService != null && null != playlist) {
			String fileUrl = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canDownload = audioItem != null && audioItem.isRemote() && ! audioCacheService.isDownloaded(fileUrl);
			if (downloadItem != null) {
				boolean isVisibleNow = downloadItem.isVisible();
				boolean shouldBeVisible = canDownload && canDownload(fileUrl);
				if (isVisibleNow != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					requestInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisibleNow = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = canDownload && isDownloading(fileUrl);
				if (isVisibleNow != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					requestInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisibleNow = deleteItem.isVisible();
				boolean shouldBeVisible = audioCacheService.isDownloaded(getCurrentFileUrl());
				if (isVisibleNow != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					requestInvalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				requestInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				requestInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				requestInvalidate = true;
			}
		}
		if (requestInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shows the given track of the playlist and syncs its status, progress
	 * and menu items with the cache and the audio service.
	 */
	private void loadTrack(int track_index)
	{
		if (null != playlist) {
			AudioItem audioItem = playlist.getItem(track_index);
			if (audioItem != null) {
				// trackIndex changes only when the index yields an item; otherwise the screen
				// stays as it was.
				trackIndex = track_index;
				String title = audioItem.title;
				String description = audioItem.description;
				String parsed_date = "";
				// A parseable date is shown relative to now with minute resolution and abbreviated
				// units; an unparseable one is shown raw; a missing date hides the date view.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date date = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (date != null)
						parsed_date = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						parsed_date = audioItem.date;
				}

				TextView title_text = (TextView)findViewById(R.id.title_text);
				if (title_text != null)
					title_text.setText(title);

				TextView track_text = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown 1-based: index 0 of a 12-item playlist reads as 1 of 12.
					String title_string = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (track_text != null) {
						track_text.setText(title_string);
						track_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (track_text != null)
						track_text.setVisibility(View.GONE);
				}

				TextView date_text = (TextView)findViewById(R.id.date_text);
				if (parsed_date != null && parsed_date.length() > 0) {
					if (date_text != null) {
						date_text.setText(parsed_date);
						date_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (date_text != null)
						date_text.setVisibility(View.GONE);
				}

				TextView description_text = (TextView)findViewById(R.id.description_text);
				if (description_text != null)
					description_text.setText(description != null ? description : getString(R.string.no_description));

				TextView artist_heading = (TextView)findViewById(R.id.artist_heading);
				View artist_line = findViewById(R.id.artist_line);
				TextView artist_text = (TextView)findViewById(R.id.artist_text);
				String artist_album = "";
				boolean showArtistAlbum = artist_album.length() > 0;
				if (showArtistAlbum) {
					if (artist_heading != null)
						artist_heading.setVisibility(View.VISIBLE);
					if (artist_line != null)
						artist_line.setVisibility(View.VISIBLE);
					if (artist_text != null) {
						artist_text.setText(artist_album);
						artist_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artist_heading != null)
						artist_heading.setVisibility(View.GONE);
					if (artist_line != null)
						artist_line.setVisibility(View.GONE);
					if (artist_text != null)
						artist_text.setVisibility(View.GONE);
				}

				// Order matters: the stored status and position are applied first, then
				// syncWithService replaces them with live state when the service is on this track.
				updateCacheStatus(audioItem.uri);
				CacheItem.CacheState cacheStatus = getCacheStatus(audioItem.uri);
				// The download bar stays only while the file is downloading.
				if (cacheStatus != CacheItem.CacheState.DOWNLOADING)
					hideProgress();
				// Duration in seconds sets the bar's max in milliseconds, e.g. 95 s gives 95000; 0
				// or less leaves the total time and max untouched.
				int total_time_seconds = audioItem.duration;
				if (total_time_seconds > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(total_time_seconds));
					if (getSeekBar() != null)
						seekBar.setMax(total_time_seconds * 1000);
				}
				restoreProgress(audioItem.uri);

				updateGoToTrackItem();

				updateMenuItems();

				syncWithService();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ResourceLookup.getName(this, podcastId)).append(")");
			}
		}
	}

	/**
	 * NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheStatus(String fileName)
	{
		CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(fileName);
		}
		return cacheStatus;
	}

	/**
	 * Starts AudioService with the play intent so it runs beyond the binding, then binds if not
	 * yet bound. An existing binding does not call onServiceConnected again, so the seek bar is
	 * refreshed here instead.
	 */
	private void startAndBind(Intent broadcast) {
		startService(broadcast);
		if (! audioServiceBound) {
			audioBindRequested = true;
			bindService(broadcast, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
}
