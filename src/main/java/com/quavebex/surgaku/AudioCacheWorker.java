/*
 * The base for the cache's IntentService workers. Subclasses read their request in onHandleIntent
 * and answer through send or finish. The cancelled flag is set when the service is destroyed and
 * read on the worker thread, hence volatile.
 */
package com.quavebex.surgaku;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache: it handles one request at a time off the main thread and answers
 * through LocalBroadcastManager as com.quavebex.surgaku.[class name].broadcast.[result], with the
 * request's extras. A worker that is stopped before it finishes answers CANCELLED instead.
 */
abstract class AudioCacheWorker extends IntentService {
	volatile boolean cancelled;

	AudioCacheWorker(String name) {
		super(name);
	}

	/** Called by the workers that AudioCacheService starts with startForegroundService. */
	final void startForeground() {
		// The class name's hash is the notification id, so each worker class uses its own fixed
		// id.
		startForeground(getClass().getName().hashCode(), new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	final void send(String result, Intent request) {
		final Intent intent = new Intent(getClass().getName() + ".broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers match each answer to its request.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	final void finish(String result, Intent request) {
		// send does not check cancellation, so interim messages such as progress go out as given.
		// finish does check it.
		send(cancelled ? "CANCELLED" : result, request);
	}
}
