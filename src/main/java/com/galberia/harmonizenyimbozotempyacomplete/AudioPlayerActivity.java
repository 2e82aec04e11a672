/*
 * What the three players share. On create a player asks its PlaylistManager to LOAD its saved
 * playlist; when that is not loaded it sets a new current playlist and asks for EXPAND of its four
 * arrays, saved after expanding. It lists the tracks of the loaded or expanded playlist, binds the
 * audio cache and makes its own cache file current, and loads a tapped track with AudioLoader.
 * Dialog 3 says that track info is being looked up; dialog 2 shows it.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public abstract class AudioPlayerActivity extends AndromoRecyclerActivity {
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private final Class<?> managerClass;
	private final String actionPrefix;
	private final String extraPrefix;
	private final int[] trackArrays;

	private Playlist playlist;
	private AudioCacheManager cacheManager;
	private AudioLoader audioLoader;
	private TrackDetailsTask pendingLookup;
	/** The text of the track info dialog. */
	String infoText = "";

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				setCurrentPlaylist(new Playlist(getPlaylistId(), getTitle().toString()));
				startService(createExpandIntent());
			} else if ((actionPrefix + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (actionPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				showPlaylist(getCurrentPlaylist());
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof LocalBinder) {
				cacheManager = (AudioCacheManager) ((LocalBinder<?>) binder).getService();
				cacheManager.setCurrentCache(getPlaylistId() + ".cache");
				audioLoader = new AudioLoader(AudioPlayerActivity.this, cacheManager);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheManager = null;
			audioLoader = null;
		}
	};

	/**
	 * @param trackArrays the resource ids of the files, titles, descriptions and track types
	 */
	AudioPlayerActivity(Class<?> managerClass, String actionPrefix, String extraPrefix, int... trackArrays) {
		this.managerClass = managerClass;
		this.actionPrefix = actionPrefix;
		this.extraPrefix = extraPrefix;
		this.trackArrays = trackArrays;
	}

	protected abstract Intent createLoadIntent(String filename);

	protected abstract Playlist getCurrentPlaylist();

	protected abstract void setCurrentPlaylist(Playlist playlist);

	protected abstract AudioLoader.Callback createLoadCallback(AudioItem item);

	final String getPlaylistId() {
		return getClass().getSimpleName();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
		IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Started as well as bound, so that downloads go on after the player closes.
		startService(new Intent("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(createLoadIntent(getPlaylistId() + ".playlist"));
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		endLookUp();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuActions.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	private Intent createExpandIntent() {
		Intent intent = new Intent(actionPrefix + "action.EXPAND", null, this, managerClass);
		intent.putExtra(extraPrefix + "FILES_RES_ID", trackArrays[0]);
		intent.putExtra(extraPrefix + "TITLES_RES_ID", trackArrays[1]);
		intent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", trackArrays[2]);
		intent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackArrays[3]);
		intent.putExtra(extraPrefix + "FILENAME", getPlaylistId() + ".playlist");
		intent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private void showPlaylist(Playlist loaded) {
		if (loaded == null) {
			return;
		}
		playlist = loaded;
		List<String> titles = new ArrayList<>();
		for (AudioItem item : loaded.tracks) {
			titles.add(item.title);
		}
		showLabels(titles);
	}

	final AudioItem getTrack(int position) {
		return playlist != null && position >= 0 && position < playlist.tracks.size() ? playlist.tracks.get(position) : null;
	}

	@Override
	protected void onItemClick(int position) {
		AudioItem item = getTrack(position);
		if (item != null && audioLoader != null) {
			audioLoader.load(item, createLoadCallback(item));
		}
	}

	/** Plays a loaded track, or shows the status message when it could not be loaded. */
	final void onTrackLoaded(AudioItem item, LoadResult result, String statusMessage) {
		if (result.path != null) {
			startService(AudioService.createPlayIntent(this, result.path, item.title, item.url));
		} else if (result.hasFailed() && statusMessage != null) {
			Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows dialog 3 and looks the track's details up, in its cached file or at its URL. With
	 * neither at hand, noDetails runs instead.
	 */
	final boolean lookUpTrackDetails(int position, TrackDetailsCallback found, Runnable noDetails, Runnable failed) {
		AudioItem item = getTrack(position);
		if (item == null) {
			return false;
		}
		showDialog(DIALOG_GETTING_TRACK_INFO);
		endLookUp();
		boolean cached = cacheManager != null && cacheManager.isDownloaded(item.url);
		if (cached || NetworkUtils.isNetworkAvailable()) {
			pendingLookup = new TrackDetailsTask(found, failed);
			pendingLookup.execute(cached ? cacheManager.getItemPath(item.url) : item.url);
		} else {
			getWindow().getDecorView().post(noDetails);
		}
		return true;
	}

	final void endLookUp() {
		if (pendingLookup != null) {
			pendingLookup.cancel(false);
			pendingLookup = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		} else if (id == DIALOG_TRACK_INFO) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}
}
