/*
 * The calls that the players and AudioLoader make on the audio cache; AudioCacheService
 * implements it.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.PendingIntent;

public interface AudioCacheManager {
	boolean isDownloaded(String uri);

	String getItemPath(String uri);

	boolean enqueueDownload(String fromUri, boolean forceOverwrite, boolean isAutoplay, PendingIntent autoplayIntent);

	void setCurrentCache(String filename);
}
