/*
 * Records a download finished for a cache that is no longer current (action SET_DOWNLOADED, the only one): in
 * the cache of AUDIO_CACHE_FILENAME (the registered map, else the one read from its file) marks
 * KEY downloaded at PATH and saves that file, then broadcasts SAVED, CANCELLED (the service was
 * stopped first) or ERROR with the extras it was given and KEY and PATH. Started as a foreground
 * service.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.galberia.harmonizenyimbozotempyacomplete.";

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		String result = "CANCELLED";
		if (!cancelled) {
			try {
				AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
				if (cacheMap == null) {
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					try (InputStream in = openFileInput(filename)) {
						cacheMap.readFrom(in);
					} catch (FileNotFoundException ex) {
						// A cache never saved starts empty
					}
				}
				// Holding the map keeps the saver from writing the same file at the same time
				synchronized (cacheMap) {
					cacheMap.setDownloaded(key, path);
					try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
						cacheMap.writeTo(out);
					}
				}
				result = "SAVED";
			} catch (IOException ex) {
				ex.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		broadcast.putExtra(PREFIX + "extra.KEY", key);
		broadcast.putExtra(PREFIX + "extra.PATH", path);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
