/*
 * Robolectric tests of AudioCacheMap covering eviction by recency with file deletion,
 * collision-free file names, and merging. Each test uses a two-item map whose deletion callback
 * appends "key success" to deleted, so the order of evictions can be asserted exactly.
 */
package com.quavebex.surgaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final List<String> deleted = new ArrayList<>();
	/**
	 * The first argument caps the map at two items, so adding a third item forces an eviction.
	 */
	private final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));

	private File cachedFile(String key, String name) throws Exception {
		final File file = new File(map.getDirectory(), name);
		file.getParentFile().mkdirs();
		file.createNewFile();
		map.setFileName(key, name);
		map.setCached(key, true);
		return file;
	}

	@Test
	public void leastRecentlyUsedItemIsEvictedWithItsFile() throws Exception {
		final File a = cachedFile("a", "a.mp3");
		final File b = cachedFile("b", "b.mp3");
		// Reading a makes it the most recently used item, so adding c evicts b rather than a, and
		// the callback reports b's file as deleted successfully.
		map.getItem("a");
		map.setStatus("c", CacheItem.Status.QUEUED);

		assertEquals(Arrays.asList("b true"), deleted);
		assertFalse(b.exists());
		assertTrue(a.exists());
		assertTrue(map.contains("a"));
		assertFalse(map.contains("b"));
	}

	@Test
	public void createFileNameNeverNamesAnExistingFile() throws Exception {
		assertEquals("song.mp3", map.createFileName("http://example.com/music/song.mp3?x=1"));
		cachedFile("a", "song.mp3");
		cachedFile("b", "song-1.mp3");
		// The query string is dropped from the name, and with song.mp3 and song-1.mp3 both taken,
		// the suffix counts on to -2.
		assertEquals("song-2.mp3", map.createFileName("http://example.com/song.mp3"));
	}

	@Test
	public void mergeLetsTheNewerMapsItemWin() {
		final AudioCacheMap newer = new AudioCacheMap(2, null);
		map.setSizeAndStatus("a", 1, CacheItem.Status.ERROR);
		newer.setSizeAndStatus("a", 2, CacheItem.Status.DOWNLOADED);
		newer.setStatus("b", CacheItem.Status.QUEUED);
		map.merge(newer);

		assertEquals(2, map.getItem("a").size);
		assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("a").status);
		assertTrue(map.contains("b"));
	}
}
