/*
 * Checks that AudioService plays the location it is given and, when that track ends, goes on to
 * the playlist's next track by url, first for a playlist passed to onPlaylistLoaded, then for one
 * passed to onPlaylistExpanded. ShadowMediaPlayer gives every source a 1000 ms duration, so idling
 * the main looper for 1000 ms ends a track.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * One created service takes every PLAY in the test, so the player it returns is the same
	 * object throughout.
	 */
	private final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();

	/** PLAYs location as the track url of the playlist, lets it prepare, and returns the player. */
	private MediaPlayer play(String location, String url) {
		// startCommand delivers the PLAY at once; idling the looper then lets the player prepare
		// and start.
		controller.withIntent(AudioService.createPlayIntent(RuntimeEnvironment.getApplication(), location, "A track", url)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get().getPlayer();
	}

	private static void assertPlaying(MediaPlayer player, String location) {
		// The player must have opened exactly this source and be in the STARTED state.
		assertEquals(DataSource.toDataSource(location), shadowOf(player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
	}

	@Test
	public void playsTheLocationThenTheNextTrackOfTheLoadedThenTheExpandedPlaylist() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Playlist playlist = new Playlist("morning", "Morning");
		playlist.tracks.add(new AudioItem("One", "http://localhost:8765/morning_1.wav", null, null));
		playlist.tracks.add(new AudioItem("Two", "http://localhost:8765/morning_2.wav", null, null));
		AudioService.onPlaylistLoaded(playlist);

		MediaPlayer player = play("/cache/morning_1.wav", "http://localhost:8765/morning_1.wav");
		assertPlaying(player, "/cache/morning_1.wav");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The first track was played from its location, but the next has only its url, which the
		// player is expected to stream.
		assertPlaying(player, "http://localhost:8765/morning_2.wav");

		Playlist expanded = new Playlist("morning", "Morning");
		expanded.tracks.add(playlist.tracks.get(0));
		expanded.tracks.add(new AudioItem("Three", "http://localhost:8765/morning_3.wav", null, null));
		play("/cache/morning_1.wav", "http://localhost:8765/morning_1.wav");
		// The expanded list puts Three after One, so replaying One now ends in Three rather than
		// Two.
		AudioService.onPlaylistExpanded(expanded);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertPlaying(player, "http://localhost:8765/morning_3.wav");
	}
}
