/*
 * Plays one track at a time with a MediaPlayer: PLAY a location (a file path or URL), STOP. When a
 * track completes it plays the next track of the playlist the PlaylistManagers last loaded or
 * expanded.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	static final String ACTION_PLAY = "com.galberia.harmonizenyimbozotempyacomplete.AudioService.action.PLAY";
	static final String ACTION_STOP = "com.galberia.harmonizenyimbozotempyacomplete.AudioService.action.STOP";
	static final String EXTRA_LOCATION = "com.galberia.harmonizenyimbozotempyacomplete.AudioService.extra.LOCATION";
	static final String EXTRA_TITLE = "com.galberia.harmonizenyimbozotempyacomplete.AudioService.extra.TITLE";
	/** The track's url in its playlist; the location may be its cached file instead. */
	static final String EXTRA_TRACK_URL = "com.galberia.harmonizenyimbozotempyacomplete.AudioService.extra.TRACK_URL";

	private static final String TAG = "AudioService";

	/** The playlist to advance through; set from the PlaylistManagers' worker threads. */
	private static volatile Playlist playlist;

	private MediaPlayer player;
	/** The url of the track playing, to find the next one in the playlist. */
	private String trackUrl;

	static Intent createPlayIntent(Context context, String location, String title, String trackUrl) {
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_LOCATION, location);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_TRACK_URL, trackUrl);
		return intent;
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	MediaPlayer getPlayer() {
		return player;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_PLAY.equals(intent.getAction())) {
				play(intent.getStringExtra(EXTRA_LOCATION), intent.getStringExtra(EXTRA_TITLE),
						intent.getStringExtra(EXTRA_TRACK_URL));
			} else if (ACTION_STOP.equals(intent.getAction())) {
				player.reset();
				trackUrl = null;
				stopSelf();
			}
		}
		return START_NOT_STICKY;
	}

	/** Stops the track before, then prepares this one; onPrepared starts it. */
	private void play(String location, String title, String url) {
		player.reset();
		trackUrl = url;
		try {
			player.setDataSource(location);
			player.prepareAsync();
			Log.i(TAG, "Playing " + title + " from " + location);
		} catch (IOException e) {
			Log.e(TAG, "Unable to play " + location, e);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Playlist followed = playlist;
		if (followed == null || trackUrl == null) {
			return;
		}
		List<AudioItem> tracks = followed.tracks;
		for (int i = 0; i + 1 < tracks.size(); i++) {
			if (trackUrl.equals(tracks.get(i).url)) {
				AudioItem next = tracks.get(i + 1);
				play(next.url, next.title, next.url);
				return;
			}
		}
	}

	@Override
	public void onDestroy() {
		player.release();
		player = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
