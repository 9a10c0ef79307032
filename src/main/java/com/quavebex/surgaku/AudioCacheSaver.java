/*
 * A foreground worker that writes the registered in-memory map back to its cache file. If no map
 * is registered under that name, it answers ERROR.
 */
package com.quavebex.surgaku;

import android.content.Intent;

import java.io.IOException;

/** Writes the map registered under FILENAME to that cache file; SAVED, or ERROR. */
public class AudioCacheSaver extends AudioCacheWorker {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.quavebex.surgaku.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.findMap(filename);
		boolean saved = false;
		if (map != null) {
			try {
				// The map is written even after a stop. finish then reports CANCELLED.
				map.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		finish(saved ? "SAVED" : "ERROR", intent);
	}
}
