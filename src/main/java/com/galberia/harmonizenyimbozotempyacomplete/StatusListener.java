/*
 * Told by an AudioCacheMap whenever the status of one of its items changes.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
