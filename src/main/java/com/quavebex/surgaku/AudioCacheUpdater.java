/*
 * A foreground worker that marks one key as downloaded and persists the change. It prefers the
 * live registered map, so the in-memory state and the file stay in step. Intents with any other
 * action get no answer.
 */
package com.quavebex.surgaku;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME: in the map
 * registered for it, else in the file's contents, else in an empty map, then writes the file.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.quavebex.surgaku.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra("com.quavebex.surgaku.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.quavebex.surgaku.extra.KEY");
		// When a registered map is found, any status listener on it hears of the DOWNLOADED
		// change.
		AudioCacheMap map = AudioCacheService.findMap(filename);
		try {
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					// No file yet: the download is recorded in an empty map.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// cached and the file name are set before the status, so a listener told DOWNLOADED
			// already sees the file.
			map.setCached(key, true);
			// Only the file's name is stored. getPath later rebuilds the full path from
			// getDirectory.
			map.setFileName(key, new File(intent.getStringExtra("com.quavebex.surgaku.extra.PATH")).getName());
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(this, filename);
			finish("SAVED", intent);
		} catch (IOException e) {
			e.printStackTrace();
			finish("ERROR", intent);
		}
	}
}
