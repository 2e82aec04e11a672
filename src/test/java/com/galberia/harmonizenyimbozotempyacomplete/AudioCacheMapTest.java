/*
 * Checks that an AudioCacheMap of size 2, once a third key is added, evicts the saved item that
 * was not read since, deletes its file, drops it from the map and reports key, path and success to
 * the listener given at construction.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	@Test
	public void evictionPastSizeDeletesEvictedFileAndReportsIt() throws Exception {
		List<String> deleted = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
		String a = "http://host/a.wav";
		String b = "http://host/b.wav";
		for (String key : new String[] {a, b}) {
			map.setSaved(key, true);
			File file = new File(map.getItemPath(key));
			file.getParentFile().mkdirs();
			assertTrue(file.createNewFile());
		}
		// Reading a makes b the older entry, so adding c pushes out b and keeps a's file.
		map.getItem(a);
		map.setStatus("http://host/c.wav", CacheItem.CacheStatus.QUEUED);
		assertEquals(Arrays.asList(b + " " + map.getItemPath(b) + " true"), deleted);
		assertFalse(new File(map.getItemPath(b)).exists());
		assertTrue(new File(map.getItemPath(a)).exists());
		assertFalse(map.contains(b));
	}
}
