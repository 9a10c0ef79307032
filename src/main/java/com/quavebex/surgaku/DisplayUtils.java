/*
 * Static helpers that read screen size facts from the context's current resources.
 */
package com.quavebex.surgaku;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {
	/** Whether the screen's size class is large or larger. */
	static boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits, so XLARGE, which is above LARGE, passes too.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The screen's width in pixels. */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
