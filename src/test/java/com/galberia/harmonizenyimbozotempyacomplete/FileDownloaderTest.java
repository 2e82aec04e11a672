/*
 * Tests FileDownloader against a local HTTP server that counts requests and answers with BODY as
 * audio/wav, or as text/html for paths ending in .html. The downloader's broadcasts are gathered
 * in received and read back as action suffixes by actions(); run() starts a request and runs it
 * through ServiceHost. The gated flag with the reached and release latches holds the server in the
 * middle of a request, so the cancel test can send CANCEL while a download is in flight.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Package prefix for every action and extra name; AudioCacheServiceTest reuses it and BODY.
	 */
	static final String P = "com.galberia.harmonizenyimbozotempyacomplete.";
	static final byte[] BODY = "RIFF sound".getBytes();

	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * Counts every request the server sees, so a test can show that none was made.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * reached opens when a gated request arrives and release lets it go on; both are one-shot, so
	 * a test can gate one request.
	 */
	private final CountDownLatch reached = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Set on the test thread and read on the server's thread, hence volatile.
	 */
	private volatile boolean gated;
	private HttpServer server;
	private Application app;
	private File to;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		to = new File(app.getFilesDir(), "song.wav");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			if (gated) {
				reached.countDown();
				try {
					// The wait is capped at 5 seconds, so a request that is never released still
					// ends.
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			// Paths ending in .html get text/html, the type the unacceptable-type test rejects.
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/wav");
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String s : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
			filter.addAction(P + "FileDownloader.broadcast." + s);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * A complete request with source url and target path but no OVERWRITE extra.
	 */
	private Intent request(String name) {
		return new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url(name))
				.putExtra(P + "extra.TO_PATH", to.getPath());
	}

	/** The last part of each broadcast's action, in order. */
	private List<String> actions() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> result = new ArrayList<>();
		for (Intent intent : received) {
			// Keeps the text after the last dot, so P + "FileDownloader.broadcast.PROGRESS"
			// becomes PROGRESS.
			result.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return result;
	}

	private void run(Intent intent) {
		app.startService(intent);
		ServiceHost.runStartedServices();
	}

	@Test
	public void downloadWritesFileWithDownloadingProgressDownloaded() throws Exception {
		run(request("song.wav"));
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
		// The PROGRESS broadcast reports BODY.length bytes, 10 for "RIFF sound".
		assertEquals(BODY.length, received.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		assertEquals(to.getAbsolutePath(), received.get(2).getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
	}

	@Test
	public void directoryDestinationGetsTheFileNameOfTheUri() {
		File dir = new File(app.getFilesDir(), "audio");
		dir.mkdirs();
		run(request("song.wav").putExtra(P + "extra.TO_PATH", dir.getPath()));
		// A directory TO_PATH resolves to dir/song.wav, named after the last segment of the uri,
		// and the last broadcast reports that full path.
		assertEquals(new File(dir, "song.wav").getAbsolutePath(), received.get(received.size() - 1).getStringExtra(P + "extra.TO_PATH"));
		assertTrue(new File(dir, "song.wav").exists());
	}

	@Test
	public void unacceptableTypeOrMissingParametersGiveError() {
		run(request("page.html").putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
		// Without TO_PATH the second run fails its parameter check with an ERROR and no
		// DOWNLOADING before it.
		run(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("song.wav")));
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "ERROR"), actions());
		// The html request broadcasts DOWNLOADING first and then fails on its content type.
		assertEquals("Unacceptable content-type.", received.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(app.getString(R.string.error_invalid_parameters), received.get(2).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertFalse(to.exists());
	}

	@Test
	public void existingFileWithoutOverwriteIsKeptWithoutRequest() throws Exception {
		Files.write(to.toPath(), "old".getBytes());
		// OVERWRITE false with a file already there yields only DOWNLOADED, keeps the old bytes
		// and never calls the server.
		run(request("song.wav").putExtra(P + "extra.OVERWRITE", false));
		assertEquals(Arrays.asList("DOWNLOADED"), actions());
		assertEquals("old", new String(Files.readAllBytes(to.toPath())));
		assertEquals(0, requests.get());
	}

	@Test
	public void cancelWithMatchingUriGivesCancelled() throws Exception {
		gated = true;
		Intent intent = request("song.wav");
		// create() sets the service up without handling the intent, so onHandleIntent can be run
		// by hand on the worker thread.
		IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, intent).create();
		// The download runs on a worker thread, as it does in the app
		Thread worker = new Thread(() -> controller.get().onHandleIntent(intent));
		worker.start();
		// Once the server is holding the request, CANCEL with the same FROM_URI arrives from the
		// test thread while the download waits.
		assertTrue(reached.await(5, TimeUnit.SECONDS));
		controller.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url("song.wav")), 0, 2);
		// Releasing only after the cancel is delivered puts the cancel in place before any
		// response reaches the downloader.
		release.countDown();
		worker.join(5000);
		// The cancelled download broadcasts CANCELLED, never DOWNLOADED, and leaves no file at the
		// target.
		assertTrue(actions().contains("CANCELLED"));
		assertFalse(actions().contains("DOWNLOADED"));
		assertFalse(to.exists());
	}
}
