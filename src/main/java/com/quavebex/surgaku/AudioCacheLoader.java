/*
 * A background worker that loads a saved cache file into a new map and hands that map to the
 * service. It answers with the outcome through the shared worker broadcast.
 */
package com.quavebex.surgaku;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and answers LOADED;
 * FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE goes back with the answer.
 */
public class AudioCacheLoader extends AudioCacheWorker {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.quavebex.surgaku.extra.FILENAME");
		String result = "LOADED";
		try {
			final AudioCacheMap map = AudioCacheMap.load(this, filename);
			// A loader stopped mid-read still answers, as CANCELLED through finish, but its map is
			// never registered.
			if (!cancelled) {
				AudioCacheService.registerMap(filename, map);
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		finish(result, intent);
	}
}
