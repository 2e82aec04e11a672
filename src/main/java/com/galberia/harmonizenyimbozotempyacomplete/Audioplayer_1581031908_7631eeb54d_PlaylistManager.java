/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. The latest playlist is kept in the static loadedPlaylist, which
 * outlives the service: load and expand broadcasts set it, and expand and save read it, so an
 * expand needs an earlier load or setLoadedPlaylist. Every status change goes through setStatus,
 * which writes the volatile field and also persists the status to shared preferences, where the
 * static is... queries read it without a service instance. A cancel intent is handled early in
 * onStartCommand on the main thread. It raises flags that the worker checks between steps, and it
 * marks any store or expander that is still working.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581031908_7631eeb54d_PlaylistManager extends IntentService {

	public Audioplayer_1581031908_7631eeb54d_PlaylistManager()
	{
		super("Audioplayer_1581031908_7631eeb54d_PlaylistManager");
	}

	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays set until the
	 * service instance is destroyed; volatile because the main thread writes it and the worker
	 * reads it.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist survives the service stopping once its queue is empty;
	 * broadcastPlaylist, broadcastExpandedPlaylist and setLoadedPlaylist write it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Replaced for each expansion and kept in a field so onStartCommand and onDestroy can cancel
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Replaced by each load and save; the field lets a cancel intent or onDestroy reach the store
	 * that is currently working.
	 */
	private volatile Playlist.PlaylistStore playlistStore;

	/**
	 * Holds the same value that setStatus persists; error and not-loaded broadcasts send its name
	 * so receivers know the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return "com.sampledev.harmonizenyimbozotempyacomplete." +
				"Audioplayer_1581031908_7631eeb54d.PlaylistManager.";
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still running in onHandleIntent; the cancel intent still goes to super and
	 * later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					// The store is cancelled by setting its state directly, which isCancelled
					// later reports back to the worker.
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Runs one queued intent at a time on the worker thread and picks the branch by action; any
	 * other action is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the freshness limit is one day.
				long maxAgeOfFreshFile = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once with ERROR_LOADING, before any store
				// is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeOfFreshFile);
				// Cancellation is checked after the load returns, so a cancel that arrives during
				// loading reports CANCELLED_LOADING even if the file was read.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylist(filename, playlist);
					return;
				}
				// Reached when nothing was cancelled but no playlist came back; the status already
				// set by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) goes with the broadcast.
				broadcastNotLoaded(filename);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the static playlist from the last load or setLoadedPlaylist, not a file
				// named in this intent.
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = playlist.id;
				// Four parallel string-array resource ids for track files, titles, descriptions
				// and types; each defaults to 0 when the extra is absent.
				int filesResId = intent.getIntExtra("com.sampledev.harmonizenyimbozotempyacomplete." +
						"PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.sampledev.harmonizenyimbozotempyacomplete." +
						"PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.sampledev.harmonizenyimbozotempyacomplete." +
						"PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.sampledev.harmonizenyimbozotempyacomplete." +
						"PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename with the extra set to true
				// still tries to save, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpansion = "".equals(filename) ? false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// A cancel that arrived before this point stops the work before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copy the properties set on the original playlist
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.version = playlist.version;
							// Expansion runs synchronously on this worker thread, so a cancel from
							// the main thread can only show up through the expander's own state
							// afterwards.
							expandedPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).expand();
						}
					}
				}
				// A cancel during expansion wins over any result the expander returned.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast, and broadcastExpandedPlaylist
					// then replaces loadedPlaylist with the expanded copy.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastExpandedPlaylist(expandedPlaylist);
					if (saveAfterExpansion) {
						// Saving comes after the broadcast, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds now; a null playlist or filename becomes an
				// ERROR_SAVING broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	/**
	 * Replaces the shared loadedPlaylist as a side effect, before sending, so receivers that call
	 * getLoadedPlaylist see the expanded one.
	 */
	private void broadcastExpandedPlaylist(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
	}

	/**
	 * loadedPlaylist is set before sending, so a receiver that calls getLoadedPlaylist gets this
	 * playlist.
	 */
	private void broadcastPlaylist(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status name is always sent; filename and playlist id are added only when non-null, so
	 * receivers must allow either one to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each save makes a new store and places it in the shared field, replacing any earlier one
	 * that onDestroy would otherwise look at.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistStore(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			// Only IOException is turned into ERROR_SAVING; any other exception escapes to the
			// caller.
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the store is left to finish, even though the service is
		// going away.
		if (status == PlaylistStatus.SAVING) {
			// Don't attempt to cancel saving - just allow it to complete.
		}
		else if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		// A pending or running expander is always cancelled, whatever the status is.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null when the load is cancelled, fails, finds a stale file, finds no file or hits an
	 * IOException; each case except cancellation sets its own status. The time is read before
	 * loading, so time spent reading does not count toward the file's age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeOfFreshFile) {
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore == null) { return null; }
		Playlist playlist = null;
        try {
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
        	if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
        		if (playlistStore.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        		return null;
        	}
        	long storeAge = now - playlistStore.timestamp;
        	// A limit of zero or less turns the age check off. With the one-day default of
        	// 86,400,000 ms, a file stamped two days ago has an age of 172,800,000, so it is
        	// STALE. A timestamp in the future gives a negative age, which is also stale.
        	if (maxAgeOfFreshFile > 0 && (storeAge < 0 || storeAge > maxAgeOfFreshFile)) {
        		setStatus(PlaylistStatus.STALE);
        		return playlist;
        	}
   			playlist = playlistStore.toPlaylist(this);
        	setStatus(PlaylistStatus.FRESH);
        	// AudioService hears only about fresh playlists; stale or failed loads never reach it.
        	AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted, from the same preference file, so it works from
	 * any component without a running service; with no stored key it returns UNKNOWN. valueOf
	 * throws IllegalArgumentException if the stored text matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.sampledev.harmonizenyimbozotempyacomplete.Audioplayer_1581031908_7631eeb54d.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously, so the new status is visible to readStatus as soon as this
	 * returns.
	 */
	private void saveStatus(String id, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.sampledev.harmonizenyimbozotempyacomplete.Audioplayer_1581031908_7631eeb54d.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(id, status.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * All three checks use the persisted status, so after the service stops they still report the
	 * last status it set.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	public static final String ACTION_LOAD = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"Audioplayer_1581031908_7631eeb54d.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"Audioplayer_1581031908_7631eeb54d.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"Audioplayer_1581031908_7631eeb54d.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * The extra keys use a prefix without the class segment, unlike the action and broadcast keys,
	 * so they do not start with getActionPrefix().
	 */
	public static final String EXTRA_FILENAME = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"PlaylistManager.extra.FILENAME";
	public static final String ACTION_CANCEL = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"Audioplayer_1581031908_7631eeb54d.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"Audioplayer_1581031908_7631eeb54d.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"Audioplayer_1581031908_7631eeb54d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_STATUS = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"Audioplayer_1581031908_7631eeb54d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"Audioplayer_1581031908_7631eeb54d.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.harmonizenyimbozotempyacomplete." +
			"Audioplayer_1581031908_7631eeb54d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sets the maximum age to 0, which turns off the freshness check in loadPlaylist, so any
	 * stored file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audioplayer_1581031908_7631eeb54d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
