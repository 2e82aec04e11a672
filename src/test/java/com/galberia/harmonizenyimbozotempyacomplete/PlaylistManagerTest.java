/*
 * Runs three playlist manager IntentServices under Robolectric and checks the local broadcasts
 * they send and the playlists they leave behind. listen registers a receiver for one manager's
 * broadcast actions and records each one in got. run clears got, passes one intent through a fresh
 * service instance, then idles the main looper so queued broadcasts reach the receiver. intent,
 * extra and expand build their action and extra names from names and player, so listen must run
 * before them for any manager other than the default. expandSaveLoad chains an EXPAND with save
 * and a LOAD, then compares the loaded tracks with the resource arrays.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import static com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031908_7631eeb54d_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The PlaylistManagers run as the app runs them: the shared rules through 1908's, then 1913's and 1916's. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final Class<Audioplayer_1581031908_7631eeb54d_PlaylistManager> M = Audioplayer_1581031908_7631eeb54d_PlaylistManager.class;
	/**
	 * Array ids in the order expand puts them: files, titles, descriptions, track types.
	 * expandSaveLoad compares each track's url, title, description and type with them in this same
	 * order.
	 */
	private static final int[] ARRAYS_1908 = {R.array.audioplayer_1581031908_files, R.array.audioplayer_1581031908_titles,
			R.array.audioplayer_1581031908_descriptions, R.array.audioplayer_1581031908_track_types};
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> got = new ArrayList<>(); // broadcasts, as NAME or NAME:STATUS
	/**
	 * These defaults match the 1908 manager, so statusQueriesReadThePersistedStatus, which never
	 * calls listen, still builds that manager's preference name and SAVE intent.
	 */
	private String names = "com.sampledev.harmonizenyimbozotempyacomplete.";
	private String player = "Audioplayer_1581031908_7631eeb54d";

	/** Records the broadcasts of player's manager, whose names start with com.ORG.harmonizenyimbozotempyacomplete. */
	private void listen(String org, String player) {
		names = "com." + org + ".harmonizenyimbozotempyacomplete.";
		this.player = player;
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(names + player + ".PlaylistManager.broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(extra("STATUS"));
				String action = intent.getAction();
				// Keeps only the text after the last dot, so an action ending in .broadcast.ERROR
				// with STATUS ERROR_SAVING is recorded as ERROR:ERROR_SAVING.
				got.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
			}
		}, filter);
	}

	private String extra(String name) {
		// Extra keys carry the org prefix but not the player name, for example
		// com.sampledev.harmonizenyimbozotempyacomplete.PlaylistManager.extra.FILENAME.
		return names + "PlaylistManager.extra." + name;
	}

	private Intent intent(String action, Class<?> manager, String filename) {
		// The intent names the manager class explicitly, and the filename extra is put even when
		// it is null, as in the SAVE and CANCEL cases.
		return new Intent(names + player + ".PlaylistManager.action." + action, null, app, manager).putExtra(extra("FILENAME"), filename);
	}

	/** EXPAND of the four resource arrays, to be saved as filename. */
	private Intent expand(Class<?> manager, String filename, int[] arrays) {
		// Each array id goes into its own extra; with SAVE_AFTER_EXPANDING set, the tests expect
		// PLAYLIST_SAVED to follow PLAYLIST_EXPANDED.
		return intent("EXPAND", manager, filename).putExtra(extra("FILES_RES_ID"), arrays[0]).putExtra(extra("TITLES_RES_ID"), arrays[1])
				.putExtra(extra("DESCRIPTIONS_RES_ID"), arrays[2]).putExtra(extra("TRACK_TYPES_RES_ID"), arrays[3])
				.putExtra(extra("SAVE_AFTER_EXPANDING"), true);
	}

	private List<String> run(Class<? extends IntentService> manager, Intent intent) {
		got.clear();
		// Each call builds a new service instance and handles the one intent synchronously on this
		// thread, between create and destroy.
		Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
		// Idling delivers the broadcasts that were posted to the main looper; without it, got
		// could still be empty when it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the shared list itself, so the next run's clear wipes it; callers compare it at
		// once.
		return got;
	}

	/** EXPAND (with save) of a new playlist, then LOAD of its file: the loaded tracks are those of the arrays. */
	private void expandSaveLoad(Class<? extends IntentService> manager, String filename, int[] arrays, Intent load, Supplier<Playlist> loaded) {
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager, expand(manager, filename, arrays)));
		// AudioService goes on through the expanded playlist
		assertSame(loaded.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		assertEquals(asList("PLAYLIST_LOADED"), run(manager, load));
		StringBuilder expected = new StringBuilder();
		StringBuilder actual = new StringBuilder();
		// Builds both sides as url|title|description|type| for each track, so a failure shows
		// every field; two tracks give eight fields on each side.
		for (int i = 0; i < app.getResources().getStringArray(arrays[0]).length; i++) {
			for (int array : arrays) {
				expected.append(app.getResources().getStringArray(array)[i]).append('|');
			}
			AudioItem item = loaded.get().tracks.get(i);
			actual.append(item.url + '|' + item.title + '|' + item.description + '|' + item.type + '|');
		}
		assertEquals(expected.toString(), actual.toString());
		// The string check only walks as many tracks as the files array has, so this size check
		// catches any extra loaded tracks.
		assertEquals(app.getResources().getStringArray(arrays[0]).length, loaded.get().tracks.size());
	}

	@Test
	public void expandSavesAndLoadIsFreshStaleOrNotFound() throws Exception {
		listen("sampledev", "Audioplayer_1581031908_7631eeb54d");
		// A playlist must be set before expanding; with null, EXPAND ends in ERROR_EXPANDING, as
		// the next test checks.
		setLoadedPlaylist(new Playlist("morning", "Morning"));
		expandSaveLoad(M, "morning.json", ARRAYS_1908, createLoadIntent(app, "morning.json"), () -> getLoadedPlaylist());
		assertEquals("morning", getLoadedPlaylist().id);

		// The 20 ms sleep makes the saved file older than the 10 ms max age passed next, so LOAD
		// reports STALE.
		Thread.sleep(20);
		assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(M, intent("LOAD", M, "morning.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L)));
		// A filename that was never saved gives NOT_FOUND.
		assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(M, intent("LOAD", M, "none.json")));
	}

	@Test
	public void noPlaylistNoFilenameOrCancelGiveErrors() {
		listen("sampledev", "Audioplayer_1581031908_7631eeb54d");
		setLoadedPlaylist(null);
		assertEquals(asList("ERROR:ERROR_EXPANDING"), run(M, expand(M, "x.json", ARRAYS_1908)));
		setLoadedPlaylist(new Playlist("morning", "Morning"));
		// SAVE with a null filename fails even though a playlist is loaded.
		assertEquals(asList("ERROR:ERROR_SAVING"), run(M, intent("SAVE", M, null)));

		// CANCEL arrives on the main thread (onStartCommand) while the LOAD is queued or running.
		IntentServiceController<Audioplayer_1581031908_7631eeb54d_PlaylistManager> controller =
				Robolectric.buildIntentService(M, createLoadIntent(app, "morning.json")).create();
		// Cleared by hand because this case drives the controller itself rather than going through
		// run.
		got.clear();
		// Only the LOAD goes through handleIntent; the CANCEL handed to onStartCommand before it
		// makes the LOAD end in CANCELLED_LOADING instead of PLAYLIST_LOADED.
		controller.get().onStartCommand(intent("CANCEL", M, null), 0, 1);
		controller.handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList("ERROR:CANCELLED_LOADING"), got);
	}

	@Test
	public void statusQueriesReadThePersistedStatus() {
		// Writes the status straight into the manager's preferences, whose name is built from
		// names and player, as if an expansion were under way.
		app.getSharedPreferences(names + player + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(isExpanding(app) && isLoadingOrExpanding(app) && isSavingOrExpanding(app));

		// An empty filename makes SAVE fail, and the persisted status becomes ERROR_SAVING, which
		// none of the three queries count.
		run(M, intent("SAVE", M, ""));
		assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));
		assertFalse(isExpanding(app) || isLoadingOrExpanding(app) || isSavingOrExpanding(app));
	}

	@Test
	public void manager1913ExpandsSavesAndLoads() {
		// The 1913 manager uses the example org, so its action and extra names differ from those
		// of 1908.
		listen("example", "Audioplayer_1581031913_975090904d");
		Audioplayer_1581031913_975090904d_PlaylistManager.setCurrentPlaylist(new Playlist("evening", "Evening"));
		// This manager's accessors are setCurrentPlaylist and getCurrentPlaylist, and its load
		// intent comes from buildLoadIntent; expandSaveLoad takes these as arguments so one check
		// fits every manager.
		expandSaveLoad(Audioplayer_1581031913_975090904d_PlaylistManager.class, "evening.json", new int[] {
				R.array.audioplayer_1581031913_files, R.array.audioplayer_1581031913_titles,
				R.array.audioplayer_1581031913_descriptions, R.array.audioplayer_1581031913_track_types},
				Audioplayer_1581031913_975090904d_PlaylistManager.buildLoadIntent(app, "evening.json"),
				Audioplayer_1581031913_975090904d_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void manager1916ExpandsSavesAndLoads() {
		// The 1916 manager uses the galberia org and builds its load intent with createLoadIntent.
		listen("galberia", "Audioplayer_1581031916_7e58f6b820");
		Audioplayer_1581031916_7e58f6b820_PlaylistManager.setCurrentPlaylist(new Playlist("choir", "Choir"));
		expandSaveLoad(Audioplayer_1581031916_7e58f6b820_PlaylistManager.class, "choir.json", new int[] {
				R.array.audioplayer_1581031916_files, R.array.audioplayer_1581031916_titles,
				R.array.audioplayer_1581031916_descriptions, R.array.audioplayer_1581031916_track_types},
				Audioplayer_1581031916_7e58f6b820_PlaylistManager.createLoadIntent(app, "choir.json"),
				Audioplayer_1581031916_7e58f6b820_PlaylistManager::getCurrentPlaylist);
	}
}
