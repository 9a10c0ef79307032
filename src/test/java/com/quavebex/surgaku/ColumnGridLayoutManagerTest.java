/*
 * Checks how ColumnGridLayoutManager sets its span count from the RecyclerView's laid-out width on
 * a 1200dp large mdpi screen, where one dp is one pixel. Each spanCount call builds a fresh
 * activity and view and attaches the manager before or after layout. It then detaches and
 * reattaches the manager to show that the count survives.
 */
package com.quavebex.surgaku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h1920dp-large-mdpi")
public class ColumnGridLayoutManagerTest {
	/** The span count of a manager made with 2, set on a view laid out width pixels wide. */
	private int spanCount(int width, boolean attachBeforeLayout) {
		final Activity activity = Robolectric.setupActivity(Activity.class);
		final RecyclerView view = new RecyclerView(activity);
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		if (attachBeforeLayout) {
			view.setLayoutManager(manager);
		}
		activity.setContentView(view, new ViewGroup.LayoutParams(width, 1000));
		// Runs the pending layout pass so the view has its width before the manager reads it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(width, view.getWidth());
		if (!attachBeforeLayout) {
			view.setLayoutManager(manager);
		}
		final int spanCount = manager.getSpanCount();
		// Attached again, as in a pager, the view keeps its count.
		view.setLayoutManager(null);
		view.setLayoutManager(manager);
		assertEquals(spanCount, manager.getSpanCount());
		return spanCount;
	}

	@Test
	public void spanCountFollowsTheViewsWidthOnALargeScreen() {
		// Made with 2, the manager gives 3 columns at 1800 pixels and keeps 2 at 1200.
		assertEquals(3, spanCount(1800, false));
		assertEquals(2, spanCount(1200, false));
	}

	@Test
	public void spanCountIsSetAfterTheFirstLayout() {
		assertEquals(3, spanCount(1800, true));
	}

	@Test
	@Config(qualifiers = "w1200dp-h1920dp-normal-mdpi")
	public void spanCountStaysOnAScreenThatIsNotLarge() {
		// On a normal-size screen the count stays at the constructor's 2 even at 1800 pixels.
		assertEquals(2, spanCount(1800, false));
	}
}
