/*
 * A mutable record of one cache entry. It starts as READY, with size zero, not cached and an empty
 * file name.
 */
package com.quavebex.surgaku;

/**
 * What the audio cache knows of one uri: its status, size, whether its file is cached, and the
 * file's name inside AudioCacheMap.getDirectory().
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public Status status = Status.READY;
	public int size;
	public boolean cached;
	public String fileName = "";

	/**
	 * A field-by-field copy, which merge uses so that two maps never share an item.
	 */
	CacheItem copy() {
		final CacheItem copy = new CacheItem();
		copy.status = status;
		copy.size = size;
		copy.cached = cached;
		copy.fileName = fileName;
		return copy;
	}

	static CacheItem empty() {
		return new CacheItem();
	}
}
