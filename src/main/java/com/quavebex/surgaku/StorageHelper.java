/*
 * Checks external storage state; any state other than mounted, read-only included, counts as
 * unavailable.
 */
package com.quavebex.surgaku;

import android.os.Environment;

final class StorageHelper {
	/** Whether external storage is mounted and writable. */
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
