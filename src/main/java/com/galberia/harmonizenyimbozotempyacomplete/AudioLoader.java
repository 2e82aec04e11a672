/*
 * Loads a player's track through the audio cache: a track already downloaded loads at once with
 * its file; otherwise the cache downloads it and then has AudioService play it. The callback hears
 * status messages (code -3: no network, -1: no track or a refused download, 1: downloading) before
 * the result.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.PendingIntent;
import android.content.Context;

import java.io.File;

public class AudioLoader {
	public interface Callback {
		void onLoaded(LoadResult result);

		void onStatus(String message, int code);
	}

	static final int STATUS_NO_NETWORK = -3;
	static final int STATUS_FAILED = -1;
	static final int STATUS_DOWNLOADING = 1;

	private final Context context;
	private final AudioCacheManager cacheManager;

	public AudioLoader(Context context, AudioCacheManager cacheManager) {
		this.context = context;
		this.cacheManager = cacheManager;
	}

	public void load(AudioItem item, Callback callback) {
		if (item == null || item.url == null || item.url.length() == 0) {
			fail(callback, R.string.status_no_track, STATUS_FAILED);
			return;
		}
		String path = cacheManager.getItemPath(item.url);
		if (cacheManager.isDownloaded(item.url) && new File(path).exists()) {
			callback.onLoaded(LoadResult.loaded(path));
			return;
		}
		if (!NetworkUtils.isNetworkAvailable()) {
			fail(callback, R.string.status_no_network, STATUS_NO_NETWORK);
			return;
		}
		// Once downloaded, the cache sends this intent, which plays the file on AudioService.
		PendingIntent autoplay = PendingIntent.getService(context, item.url.hashCode(),
				AudioService.createPlayIntent(context, path, item.title, item.url),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (cacheManager.enqueueDownload(item.url, false, true, autoplay)) {
			callback.onStatus(context.getString(R.string.status_downloading), STATUS_DOWNLOADING);
			callback.onLoaded(LoadResult.downloading());
		} else {
			fail(callback, R.string.status_no_track, STATUS_FAILED);
		}
	}

	private void fail(Callback callback, int messageId, int code) {
		callback.onStatus(context.getString(messageId), code);
		callback.onLoaded(LoadResult.failed());
	}
}
