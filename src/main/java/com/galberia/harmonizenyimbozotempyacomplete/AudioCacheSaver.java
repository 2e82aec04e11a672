/*
 * Writes the audio cache registered under FILENAME (AudioCacheService.getCache) to that
 * app-private file on its worker thread, then broadcasts SAVED, CANCELLED (the service was stopped
 * first) or ERROR with FILENAME. Started as a foreground service.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.galberia.harmonizenyimbozotempyacomplete.";
	private static final int NOTIFICATION_ID = 1;

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Puts a service started with startForegroundService in the foreground, on the audio_cache channel. */
	static void startInForeground(Service service) {
		NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
			manager.createNotificationChannel(new NotificationChannel("audio_cache",
					service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.build();
		service.startForeground(NOTIFICATION_ID, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startInForeground(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (cacheMap != null) {
			// Holding the map keeps the updater from writing the same file at the same time
			synchronized (cacheMap) {
				try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
					cacheMap.writeTo(out);
					result = "SAVED";
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
