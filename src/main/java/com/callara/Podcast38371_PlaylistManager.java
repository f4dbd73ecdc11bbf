/*
 * Background service that loads, expands and saves playlists, taking one queued LOAD, EXPAND or
 * SAVE intent at a time on a worker thread in onHandleIntent. A CANCEL intent is caught earlier in
 * onStartCommand on the main thread, which sets the cancelled flag, cancels the current loader and
 * expander, and stops the service. Each step goes through setStatus, which updates the volatile
 * field and persists the status to shared preferences so other components can query it with
 * readStatus. Outcomes go out as local broadcasts. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE read, so those actions depend on an earlier LOAD
 * or on setCurrentPlaylist.
 */
package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38371_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set this loader's
	 * state while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only set to true, and only on CANCEL, so once set, every later LOAD or EXPAND handled by
	 * this instance ends in a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives a single service instance and can be shared with activity
	 * code through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast38371_PlaylistManager() {
		super("Podcast38371_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
	 * maxAgeMillisecs is greater than 0.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent loadIntent = new Intent(getActionLoad(), null, context, Podcast38371_PlaylistManager.class);
		loadIntent.putExtra(getExtraFileName(), playlistFileName);
		loadIntent.putExtra(getExtraMaxAgeMillisecs(), 0L);
		
		return loadIntent;
	}
	
	public static String getActionPrefix() {
		return "com.callara.Podcast38371.PlaylistManager.";
	}
	
	private static String getActionLoad() {
		return getActionPrefix() + "action.LOAD";
	}
	
	private static String getActionExpand() {
		return getActionPrefix() + "action.EXPAND";
	}
	
	private static String getActionSave() {
		return getActionPrefix() + "action.SAVE";
	}
	
	private static String getActionCancel() {
		return getActionPrefix() + "action.CANCEL";
	}
	
	/**
	 * Extras use the prefix com.callara.PlaylistManager.extra., which differs from the action and
	 * broadcast prefixes, so senders and receivers must build keys with these helpers.
	 */
	private static String getExtraPrefix() {
		return "com.callara.PlaylistManager." + "extra.";
	}
	
	private static String getExtraFilesResId() {
		return getExtraPrefix() + "FILES_RES_ID";
	}
	
	private static String getExtraTitlesResId() {
		return getExtraPrefix() + "TITLES_RES_ID";
	}
	
	private static String getExtraDescriptionsResId() {
		return getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	}
	
	private static String getExtraTrackTypesResId() {
		return getExtraPrefix() + "TRACK_TYPES_RES_ID";
	}

	private static String getExtraFileName() {
		return getExtraPrefix() + "FILENAME";
	}
	
	private static String getExtraMaxAgeMillisecs() {
		return getExtraPrefix() + "MAX_AGE_MILLISECS";
	}

	private static String getExtraPlaylistId() {
		return getExtraPrefix() + "PLAYLIST_ID";
	}
	
	private static String getExtraSaveAfterExpanding() {
		return getExtraPrefix() + "SAVE_AFTER_EXPANDING";
	}
	
	private static String getExtraStatus() {
		return getExtraPrefix() + "STATUS";
	}
	
	private static String getBroadcastPlaylistExpanded() {
		return getBroadcastPrefix() + "PLAYLIST_EXPANDED";
	}

	private static String getBroadcastPlaylistLoaded() {
		return getBroadcastPrefix() + "PLAYLIST_LOADED";
	}
	
	private static String getBroadcastPlaylistNotLoaded() {
		return getBroadcastPrefix() + "PLAYLIST_NOT_LOADED";
	}

	private static String getBroadcastPlaylistSaved() {
		return getBroadcastPrefix() + "PLAYLIST_SAVED";
	}

	private static String getBroadcastPrefix() {
		return "com.callara.Podcast38371.PlaylistManager." + "broadcast.";
	}

	private static String getBroadcastError() {
		return getBroadcastPrefix() + "ERROR";
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. Only a completed save sets SAVED and broadcasts the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			try {
				setStatus(PlaylistStatus.SAVING);
				
				// The field is replaced, so onDestroy and CANCEL act on this saving loader rather
				// than an earlier one.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null)
					return;
				loader.save(this, fileName);
	
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(fileName);

				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(fileName, null);
	}

	/**
	 * Returns null on cancel, failure, stale header, missing file or I/O error; each case other
	 * than cancel leaves its own status.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs) {
		// Stored in the field before load starts, so a CANCEL arriving mid-load can mark it
		// CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try {
			// The time is taken before loading, so the time spent reading the file does not add to
			// the playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled())
				return null;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				return null;
			}

			long ageMillisecs = now - loader.timestamp;
			// With the default max age of 86400000 and a timestamp 90000000 ms old, the age
			// exceeds the limit and the result is STALE. A negative age, meaning a timestamp in
			// the future, is treated as stale too.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				
				return null;
			}
			
			Playlist playlist = loader.getPlaylist(this);
	
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told about the playlist before this method returns it, and so before
			// the loaded broadcast is sent.
			AudioService.onPlaylistLoaded(playlist);
			
			return playlist;
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	/**
	 * The field feeds the STATUS extra of broadcasts, and the persisted copy is what the static
	 * is... helpers read from other components.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		saveStatus("STATUS", s);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(getBroadcastError());
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(getExtraStatus(), status.name());
		if (fileName != null)
			i.putExtra(getExtraFileName(), fileName);
		if (playlistId != null)
			i.putExtra(getExtraPlaylistId(), playlistId);
		
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(getBroadcastPlaylistSaved());
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(getExtraFileName(), fileName);
		
		broadcaster.sendBroadcast(i);
	}

	private void saveStatus(String name, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences("com.callara.Podcast38371.PlaylistManager", MODE_PRIVATE);
		if (prefs == null) return;
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) return;
		
		prefsEditor.putString(name, s.name());
		// commit writes synchronously, so a readStatus call made right after setStatus already
		// sees the new value.
		prefsEditor.commit();
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences("com.callara.Podcast38371.PlaylistManager", MODE_PRIVATE);
		
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		String name = "STATUS";
		if (prefs != null && prefs.contains(name)) {
			// valueOf needs the stored string to be an enum constant name, which is the form
			// saveStatus writes.
			s = PlaylistStatus.valueOf(prefs.getString(name, PlaylistStatus.UNKNOWN.name()));
		}
		
		return s;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status, which can be left over from a run that ended before
	 * reaching a final status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is cancelled only when the status is not SAVING, so a save in
		// progress is left to finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isLoading() || loader.isSaving())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (getActionLoad().equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName = intent.getStringExtra(getExtraFileName());
			// Without the extra the default max age is one day, while createLoadIntent always
			// sends 0, which disables the check.
			long maxAgeMillisecs = intent.getLongExtra(getExtraMaxAgeMillisecs(), 86400000L);

			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(fileName, null);
				
				return;
			}
			
			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING rather than not-loaded.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(fileName, null);

				return;
			}
			
			// Here status still holds whatever loadPlaylist set (ERROR_LOADING, STALE or
			// NOT_FOUND), and that value is sent so receivers can tell the cases apart.
			if (playlist == null) {
				Intent i = new Intent();
				i.setAction(getBroadcastPlaylistNotLoaded());
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(getExtraStatus(), status.name());
				i.putExtra(getExtraFileName(), fileName);

				broadcaster.sendBroadcast(i);
				
				return;
			}

			if (playlist != null) {
				Intent i = new Intent();
				i.setAction(getBroadcastPlaylistLoaded());
				i.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The static is set before the broadcast, so receivers can call getCurrentPlaylist
				// on receipt.
				currentPlaylist = playlist;
				
				i.putExtra(getExtraFileName(), fileName);
				i.putExtra(getExtraPlaylistId(), playlist.id);
	
				broadcaster.sendBroadcast(i);
			}
			
		} else if (getActionExpand().equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);

				return;
			}
			String playlistId = playlist.id;
			// All four ids must name string-array resources, because getStringArray is called on
			// each of them.
			int filesResId = intent.getIntExtra(getExtraFilesResId(), 0);
			int titlesResId = intent.getIntExtra(getExtraTitlesResId(), 0);
			int descriptionsResId = intent.getIntExtra(getExtraDescriptionsResId(), 0);
			int trackTypesResId = intent.getIntExtra(getExtraTrackTypesResId(), 0);
			String fileName = intent.getStringExtra(getExtraFileName());
			// An empty file name turns off saving here, but a null one does not, and savePlaylist
			// then rejects the null name with ERROR_SAVING.
			boolean saveAfterExpanding = intent.getBooleanExtra(getExtraSaveAfterExpanding(), false) && !("".equals(fileName));

			Playlist.PlaylistBuilder builder = null;
			Playlist newPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlist.id);
				
				return;
			} else if (playlist != null) {
				Resources r = getResources();
				if (r != null) {
					// Stored in the field so that CANCEL or onDestroy can call cancel while
					// addTracks runs.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						String[] playlistFiles = r.getStringArray(filesResId);
						String[] playlistTitles = r.getStringArray(titlesResId);
						String[] playlistDescriptions = r.getStringArray(descriptionsResId);
						String[] trackTypeStrings = r.getStringArray(trackTypesResId);
						
						builder = expander;
						builder.description = playlist.description;
						builder.author = playlist.author;
						builder.category = playlist.category;
						builder.imageUrl = playlist.imageUrl;

						// The four arrays are passed together to addTracks. The new playlist keeps
						// the old id and title plus the metadata copied above.
						newPlaylist = builder
								.addTracks(playlistFiles, playlistTitles, playlistDescriptions, trackTypeStrings)
								.build();
					}
				}
			}
			
			// Cancellation takes precedence over a null build result, mirroring the LOAD path.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlistId);
				
				return;
			}
			
			if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, playlistId);
				
				return;
			}

			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				final Playlist p = newPlaylist;

				AudioService.onPlaylistExpanded(playlist);

				if (p != null) {
					Intent i = new Intent();
					i.setAction(getBroadcastPlaylistExpanded());
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// currentPlaylist is replaced by the expanded playlist before the broadcast,
					// which carries its id.
					currentPlaylist = newPlaylist;
					
					i.putExtra(getExtraPlaylistId(), newPlaylist.id);
	
					broadcaster.sendBroadcast(i);
				}
				
				// Saving runs after the expanded broadcast, so the status moves from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(newPlaylist, fileName);
			}
			
		} else if (getActionSave().equals(action)) {
			// savePlaylist also sets SAVING when it gets a valid playlist and file name. Otherwise
			// it overwrites this with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(getExtraFileName()));
			
		} else if (getActionCancel().equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// instead of waiting behind queued work. The intent is still passed to super, and
		// onHandleIntent then ignores it.
		if (intent != null) {
			if (getActionCancel().equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
