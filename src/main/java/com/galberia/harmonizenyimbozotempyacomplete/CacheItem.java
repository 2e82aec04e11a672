/*
 * One entry of the audio cache: the URI it was downloaded from (key), the file it is kept in, the
 * file it is downloaded to, whether it is saved on disk, its status and its queue progress.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

public class CacheItem {
	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String key = "";
	public String path = "";
	public String tempPath = "";
	public boolean saved;
	public CacheStatus status = CacheStatus.READY;
	public int progress;

	/** An item that stands for no entry. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
