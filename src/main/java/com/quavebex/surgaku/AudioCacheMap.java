/*
 * Keeps the per-uri cache items in an access-ordered LinkedHashMap capped at maxSize. Adding past
 * the cap evicts the least recently touched item and deletes its file. The setters create items on
 * demand through obtain, so any write to an unknown key inserts it and may evict another. All item
 * access is synchronized on the map. The two listeners are volatile fields, each read once per
 * event, so another thread may swap them at any time. save and load round-trip the tab-separated
 * cache file, and load always builds a fresh map of the service's default size.
 */
package com.quavebex.surgaku;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the uri), least recently used first. Past its size the least
 * recently used item goes, and its cached file is deleted. The cache file that the saver, loader
 * and updater share holds one line per item: key, status, size, cached and file name, separated
 * by tabs.
 */
public class AudioCacheMap {
	interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * A map with size zero: every put makes size 1, which is above 0, so removeEldestEntry drops
	 * the only entry at once and the map never keeps an item.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile AudioCacheController.StatusListener statusListener;
	volatile DeleteListener deleteListener;

	private final int maxSize;
	/**
	 * The true argument orders entries by access, so get and put move a key to the end and
	 * iteration starts at the least recently touched. containsKey does not count as an access, so
	 * contains leaves the order alone, while isCached and getItem reorder.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Runs after each put. Example: with maxSize 3, a fourth distinct key makes size 4, so
			// the eldest goes and size is back to 3. Putting an existing key never grows the map,
			// so it evicts nothing.
			if (size() <= maxSize) {
				return false;
			}
			final CacheItem item = eldest.getValue();
			// Only items with a cached file are deleted from disk. Other items leave the map
			// without the listener hearing of them.
			if (item.cached && item.fileName.length() > 0) {
				final String path = pathOf(item);
				// The delete result is passed on rather than acted on, so the entry is removed
				// even when the file stays.
				final boolean success = new File(path).delete();
				final DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleted(eldest.getKey(), path, success);
				}
			}
			return true;
		}
	};

	AudioCacheMap(int size, DeleteListener deleteListener) {
		this.maxSize = size;
		this.deleteListener = deleteListener;
	}

	/** Takes in every item of other; for a key in both, other's item wins. */
	synchronized void merge(AudioCacheMap other) {
		// Locks this map, then other. Each item is copied, so the two maps never share a
		// CacheItem. These puts obey this map's own maxSize and may evict.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				items.put(entry.getKey(), entry.getValue().copy());
			}
		}
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	synchronized boolean isCached(String key) {
		final CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	synchronized CacheItem getItem(String key) {
		final CacheItem item = items.get(key);
		// For a missing key this returns a fresh item that is not in the map and leaves the map
		// unchanged, so writes to that item are lost.
		return item != null ? item : CacheItem.empty();
	}

	/** The folder for downloaded audio on external storage. */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "surgaku").getPath();
	}

	private String pathOf(CacheItem item) {
		// An empty file name gives an empty path rather than the directory itself.
		return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
	}

	synchronized String getPath(String key) {
		return pathOf(getItem(key));
	}

	synchronized String getFileName(String key) {
		return getItem(key).fileName;
	}

	synchronized void setFileName(String key, String fileName) {
		obtain(key).fileName = fileName;
	}

	/** A file name from the uri's last path segment that no file in getDirectory() has yet. */
	String createFileName(String uri) {
		// Checks the file system, not the map. Example: for a uri ending in song.mp3, with
		// song.mp3 and song-1.mp3 already on disk, the loop yields song-2.mp3. A name such as .ogg
		// counts as having no extension, because the dot must sit above index 0.
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		final int dot = name.lastIndexOf('.');
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; new File(getDirectory(), name).exists(); i++) {
			name = base + "-" + i + extension;
		}
		return name;
	}

	synchronized void setStatus(String key, CacheItem.Status status) {
		final CacheItem item = obtain(key);
		// The listener fires only on a real change, and it runs while this map's lock is held.
		if (item.status != status) {
			item.status = status;
			final AudioCacheController.StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	synchronized void setSize(String key, int size) {
		obtain(key).size = size;
	}

	synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
		setSize(key, size);
		setStatus(key, status);
	}

	synchronized void setCached(String key, boolean cached) {
		obtain(key).cached = cached;
	}

	/**
	 * Callers already hold the lock. Inserting a new key can evict the eldest item and delete its
	 * file.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Writes the cache file filename into the app's private files. */
	synchronized void save(Context context, String filename) throws IOException {
		// Lines come out in access order, so load rebuilds the same order. Keys and file names
		// must hold no tab or newline, because read splits on them.
		try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				final CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.status + "\t" + item.size + "\t" + item.cached + "\t" + item.fileName + "\n");
			}
		}
	}

	/** Reads the cache file filename into a new map of the service's default size. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		// When the file holds more lines than the default size, the earliest lines are evicted as
		// they are read, and their cached files are deleted even without a listener.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
			map.read(reader);
		}
		return map;
	}

	private synchronized void read(BufferedReader reader) throws IOException {
		for (String line; (line = reader.readLine()) != null; ) {
			// The -1 limit keeps trailing empty fields, so a line with an empty file name still
			// yields five fields.
			final String[] fields = line.split("\t", -1);
			try {
				final CacheItem item = new CacheItem();
				item.status = CacheItem.Status.valueOf(fields[1]);
				item.size = Integer.parseInt(fields[2]);
				item.cached = Boolean.parseBoolean(fields[3]);
				item.fileName = fields[4];
				items.put(fields[0], item);
			} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
				throw new IOException("Not a cache file line: " + line, e);
			}
		}
	}
}
