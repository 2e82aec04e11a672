/*
 * Drives AudioCacheService against a local HTTP server that answers every request with BODY as
 * audio/wav, gathering the service's local broadcasts in received. Each test binds the service
 * through ServiceHost, sets a current cache file and starts intents built by action().
 * ServiceHost.runStartedServices then runs the services started so far, and broadcast() idles the
 * main looper before searching received. The tests cover downloading, refusal without a network,
 * deletion, saving and loading cache files, and switching and merging caches.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * P is the package-name prefix that every action and extra name here is built on.
	 */
	static final String P = FileDownloaderTest.P;
	static final byte[] BODY = FileDownloaderTest.BODY;

	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	// Cache files are named per test: the service's registry of caches is static
	private final String name = "cache" + System.nanoTime();
	private HttpServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ServiceHost.reset();
		// Runnable::run makes AsyncTask work run at once on the calling thread, so it has finished
		// by the test's next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system choose a free port, and url() reads the chosen one back from
		// server.getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler ignores the request path and always answers 200 with BODY, so every download
		// in these tests yields the same bytes.
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String s : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "SAVED", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + s);
		}
		// An intent carrying a category matches only a filter that lists it, so CATEGORY_DEFAULT
		// is added next to the five actions.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test: let go of the receivers
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// A service that is still running is destroyed so it does not carry into the next test.
		AudioCacheService service = ServiceHost.running(AudioCacheService.class);
		if (service != null) {
			service.onDestroy();
		}
		server.stop(0);
	}

	/**
	 * Each test also gets its own track path, so a track downloaded in one test never counts as
	 * already cached in another.
	 */
	private final String uri = "/song" + System.nanoTime() + ".wav";

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + uri;
	}

	/**
	 * The cache is set on the bound service, and the services this starts are run before the test
	 * goes on.
	 */
	private AudioCacheService serviceWithCache(String filename) {
		AudioCacheService service = ServiceHost.bind(AudioCacheService.class);
		service.setCurrentCache(filename);
		ServiceHost.runStartedServices();
		return service;
	}

	/**
	 * Every action carries FROM_URI set to this test's url(), so DOWNLOAD, DELETE and the cache
	 * actions all refer to the same track.
	 */
	private Intent action(String action) {
		return new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url());
	}

	/**
	 * Under Robolectric startService only records the intent; runStartedServices is what delivers
	 * it.
	 */
	private void start(Intent intent) {
		app.startService(intent);
		ServiceHost.runStartedServices();
	}

	/** The broadcast of the cache with this action (last part) and extra FILENAME, or null. */
	private Intent broadcast(String action, String filename) {
		// LocalBroadcastManager posts deliveries to the main looper, so idling it first makes
		// pending broadcasts reach received.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent : received) {
			// A null filename accepts any broadcast with the action; the first match in arrival
			// order wins.
			if (intent.getAction().endsWith("." + action) && (filename == null || filename.equals(intent.getStringExtra(P + "extra.FILENAME")))) {
				return intent;
			}
		}
		return null;
	}

	private AudioCacheMap readCacheFile(String filename) throws Exception {
		// A separate map of size 8 with no eviction listener reads the saved file directly,
		// showing what was written without asking the service.
		AudioCacheMap map = new AudioCacheMap(8, null);
		try (InputStream in = app.openFileInput(filename)) {
			map.readFrom(in);
		}
		return map;
	}

	@Test
	public void downloadEndsDownloadedAndAgainGivesAlreadyInCache() throws Exception {
		AudioCacheService service = serviceWithCache(name);
		// The AUTOPLAY_INTENT is expected to be sent when the download ends, so test.PLAY is the
		// first broadcast the application records.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		start(action("DOWNLOAD").putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		assertTrue(service.isDownloaded(url()));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url()).status);
		assertArrayEquals(BODY, Files.readAllBytes(new File(service.getItemPath(url())).toPath()));
		assertEquals(service.getItemPath(url()), broadcast("DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH"));
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A second request for the same url returns true without a download and announces
		// ALREADY_IN_CACHE.
		assertTrue(service.enqueueDownload(url(), false, false, null));
		assertNotNull(broadcast("ALREADY_IN_CACHE", null));
		// No download runs, so the service leaves the foreground again
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void noNetworkRefusesDownload() {
		AudioCacheService service = serviceWithCache(name);
		// With no active network enqueueDownload returns false, and the service is still expected
		// to stop being a foreground service.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.enqueueDownload(url(), false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesFile() {
		AudioCacheService service = serviceWithCache(name);
		start(action("DOWNLOAD"));
		File file = new File(service.getItemPath(url()));
		assertTrue(file.exists());
		start(action("DELETE"));
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(url()));
		assertNotNull(broadcast("DELETED", null));
	}

	@Test
	public void saveCacheThenLoadCacheBringsItemsBackInNewService() {
		AudioCacheService first = serviceWithCache(name);
		start(action("DOWNLOAD"));
		start(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", name));
		assertNotNull(broadcast("SAVED", name));
		String path = first.getItemPath(url());
		// As in a new process: neither the service nor the registry holds the cache
		first.onDestroy();
		ServiceHost.reset();
		AudioCacheService.registerCache(name, null);

		AudioCacheService second = ServiceHost.bind(AudioCacheService.class);
		start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", name));
		second.setCurrentCache(name);
		assertTrue(second.isDownloaded(url()));
		// The second service gives the same path for the url as the first, so loading a saved
		// cache keeps its items' paths.
		assertEquals(path, second.getItemPath(url()));
	}

	@Test
	public void loadOfTheCacheBeingSavedWaitsForTheSave() {
		AudioCacheService service = serviceWithCache(name);
		start(action("DOWNLOAD"));
		// Calling onStartCommand directly skips runStartedServices, so the AudioCacheSaver start
		// stays queued while LOAD_CACHE for the same file arrives.
		service.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", name), 0, 1);
		service.onStartCommand(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", name), 0, 2);
		Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		// Only the saver was started: the load is held back, not started next to the save.
		assertNull(shadowOf(app).peekNextStartedService());

		// The saver's SAVED broadcast starts the queued load
		start(save);
		assertNotNull(broadcast("SAVED", name));
		// LOADED for the same name after SAVED shows the held load ran once the save was done.
		assertNotNull(broadcast("LOADED", name));
		assertTrue(service.isDownloaded(url()));
	}

	@Test
	public void setCurrentCacheSavesOldOneAndSwitches() throws Exception {
		AudioCacheService service = serviceWithCache(name);
		start(action("DOWNLOAD"));
		// Clearing received ensures the SAVED found next comes from the switch, not from earlier
		// work.
		received.clear();
		service.setCurrentCache(name + "b");
		ServiceHost.runStartedServices();
		assertNotNull(broadcast("SAVED", name));
		// After the switch the item is gone from the service yet present in the file written under
		// the old name.
		assertFalse(service.containsItem(url()));
		assertTrue(readCacheFile(name).isDownloaded(url()));
	}

	@Test
	public void mergeAndDeleteCacheMergesSavedCacheAndDeletesItsFile() {
		AudioCacheService service = serviceWithCache(name);
		start(action("DOWNLOAD"));
		// Switching away writes the first cache to a file called name, which mergeAndDeleteCache
		// then folds into the current cache.
		service.setCurrentCache(name + "b");
		ServiceHost.runStartedServices();
		assertTrue(app.getFileStreamPath(name).exists());
		service.mergeAndDeleteCache(name);
		ServiceHost.runStartedServices();
		assertTrue(service.isDownloaded(url()));
		assertNotNull(broadcast("LOADED", name));
		assertFalse(app.getFileStreamPath(name).exists());
	}

	@Test
	public void downloadForCacheNoLongerCurrentIsRecordedByUpdater() throws Exception {
		AudioCacheService service = serviceWithCache(name);
		// No started service runs between the enqueue and the switch, so the download only
		// finishes after name has stopped being current.
		service.enqueueDownload(url(), false, false, null);
		service.setCurrentCache(name + "b");
		ServiceHost.runStartedServices();
		assertFalse(service.containsItem(url()));
		// The finished download is still recorded in the old cache's file rather than in the
		// service's new current cache.
		assertTrue(readCacheFile(name).isDownloaded(url()));
		assertNotNull(broadcast("DOWNLOADED", null));
	}
}
