/*
 * Adjusts a grid's column count on large screens so each column stays near the width it would have
 * across the full screen at the requested count. The attached RecyclerView is held weakly between
 * attach and detach; if it has no width yet, a one-shot layout listener redoes the computation
 * after layout.
 */
package com.quavebex.surgaku;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} with support for multiple-column
 * layouts.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	// Picks the span count (up to 8 more than the given one) whose cell width
	// is closest to the screen width divided by the given span count.
	protected final int computeSpanCount(int spanCount) {
		// The reference is empty before attach and after detach, so the requested count is kept.
		RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null) {
			return spanCount;
		} else if (recyclerView.getWidth() == 0) {
			// A zero width means the view is not measured yet.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return spanCount;
		} else {
			Context context = recyclerView.getContext();
			if (DisplayUtils.isLargeScreen(context)) {
				int viewWidth = recyclerView.getWidth();
				int cellWidth = DisplayUtils.getScreenWidth(context) / spanCount;
				int minimalDifference = Integer.MAX_VALUE;
				int bestSpanCount = spanCount;
				int lastDiff = Integer.MAX_VALUE;
				// Example: screen 1200, view 1000, count 3 gives cell 400; candidate 3 yields 333
				// (diff 67), candidate 4 yields 250 (diff 150, above the last), so the loop stops
				// and keeps 3.
				for (int i = 0; i < 9; i++) {
					int spanCountCandidate = spanCount + i;
					int difference = Math.abs((viewWidth / spanCountCandidate) - cellWidth);
					if (difference < minimalDifference) {
						minimalDifference = difference;
						bestSpanCount = spanCountCandidate;
					} else if (difference > lastDiff) {
						break;
					}
					lastDiff = difference;
				}
				return bestSpanCount;
			} else {
				return spanCount;
			}
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerView = new WeakReference<>(view);
		// Starts from the count set from outside, not the last computed one, so repeated attaches
		// don't drift.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerView = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// A count set from outside becomes the one that later computations start from. Computed
		// counts go to super.setSpanCount, so they never do.
		this.spanCount = spanCount;
	}

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Removing itself first makes the listener run only once.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

}
