/*
 * Reads the app-private audio cache file FILENAME into a new map on its worker thread, registers
 * it (AudioCacheService.registerCache), then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the
 * service was stopped first) or ERROR with FILENAME and MERGE_AND_DELETE as it was given.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.galberia.harmonizenyimbozotempyacomplete.";

	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		if (cancelled) {
			result = "CANCELLED";
		} else {
			try (InputStream in = openFileInput(filename)) {
				AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				cacheMap.readFrom(in);
				AudioCacheService.registerCache(filename, cacheMap);
				result = "LOADED";
			} catch (FileNotFoundException ex) {
				result = "FILE_NOT_FOUND";
			} catch (IOException ex) {
				ex.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
