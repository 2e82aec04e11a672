/*
 * The audio cache's items by URI, least recently used first. Past maxItems the least recently used
 * item is dropped, and the file of a dropped item that was downloaded is deleted and reported to
 * the DeleteCallback. Status changes are reported to the StatusListener. The map writes itself to
 * and reads itself from a stream (the cache files of AudioCacheSaver, Loader and Updater). It is
 * used from the main thread and the cache services' worker threads, so it locks itself around each access.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AudioCacheMap {
	public interface DeleteCallback {
		void onDelete(String key, String path, boolean success);
	}

	/** A map that stands for no cache. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static File directory;

	public StatusListener statusListener;
	public DeleteCallback deleteCallback;

	private final int maxItems;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int maxItems, DeleteCallback deleteCallback) {
		this.maxItems = maxItems;
		this.deleteCallback = deleteCallback;
	}

	/** Sets the app-private directory that holds the cached files (done at start). */
	static void setDirectory(File dir) {
		directory = dir;
	}

	public String getDirectory() {
		return directory.getAbsolutePath();
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** The item for key, or an empty item when there is none. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
		item(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setSaved(String key, boolean saved) {
		item(key).saved = saved;
	}

	/** Records key as downloaded to path. */
	public synchronized void setDownloaded(String key, String path) {
		CacheItem item = item(key);
		item.path = path;
		item.saved = true;
		setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
	}

	public synchronized boolean isDownloaded(String key) {
		return getItem(key).saved;
	}

	/** The file in getDirectory() that holds key's download. */
	public synchronized String getItemPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.path : pathFor(key);
	}

	/** A temporary file for key's download, next to its item path. */
	public String getTempPath(String key) {
		return getItemPath(key) + ".tmp";
	}

	public synchronized void setTempPath(String key, String tempPath) {
		item(key).tempPath = tempPath;
	}

	public synchronized String getItemTempPath(String key) {
		return getItem(key).tempPath;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setProgress(String key, int progress, CacheItem.CacheStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	/** Takes in the items of other; an item of other replaces one here unless only this one is downloaded. */
	public void mergeFrom(AudioCacheMap other) {
		ArrayList<CacheItem> others = new ArrayList<>();
		synchronized (other) {
			// Copies, so that the two maps do not share items
			for (CacheItem item : other.items.values()) {
				CacheItem copy = new CacheItem();
				copy.key = item.key;
				copy.path = item.path;
				copy.tempPath = item.tempPath;
				copy.saved = item.saved;
				copy.status = item.status;
				copy.progress = item.progress;
				others.add(copy);
			}
		}
		synchronized (this) {
			for (CacheItem item : others) {
				CacheItem mine = items.get(item.key);
				if (mine == null || item.saved || !mine.saved) {
					put(item);
				}
			}
		}
	}

	public synchronized void writeTo(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeUTF(item.key);
			out.writeUTF(item.path);
			out.writeBoolean(item.saved);
			out.writeUTF(item.status.name());
		}
		out.flush();
	}

	/** Adds the items written by writeTo, oldest first. */
	public synchronized void readFrom(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		for (int i = in.readInt(); i > 0; i--) {
			CacheItem item = new CacheItem();
			item.key = in.readUTF();
			item.path = in.readUTF();
			item.saved = in.readBoolean();
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			put(item);
		}
	}

	private String pathFor(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	/** The item for key, created (and made the most recent) when missing. */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.key = key;
			item.path = pathFor(key);
			put(item);
		}
		return item;
	}

	/** Adds item as the most recent; drops the least recent ones past maxItems. */
	private void put(CacheItem item) {
		items.put(item.key, item);
		while (items.size() > maxItems) {
			CacheItem eldest = items.values().iterator().next();
			items.remove(eldest.key);
			if (eldest.saved) {
				boolean success = new File(eldest.path).delete();
				if (deleteCallback != null) {
					deleteCallback.onDelete(eldest.key, eldest.path, success);
				}
			}
		}
	}
}
