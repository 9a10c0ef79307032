/*
 * Carries the AudioCacheService it was built with; a bound client casts the binder to this type
 * and calls getService to reach that service.
 */
package com.quavebex.surgaku;

import android.os.Binder;

/** What AudioCacheService.onBind hands a bound client: the service itself. */
public class ServiceBinder extends Binder {
	private final AudioCacheService service;

	ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
