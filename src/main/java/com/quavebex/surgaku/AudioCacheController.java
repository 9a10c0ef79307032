/*
 * Declares the callback through which an owner hears of cache item status changes.
 */
package com.quavebex.surgaku;

/**
 * The type that owns the audio cache (AudioCacheService) and is told of its items' status changes.
 */
public interface AudioCacheController {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
