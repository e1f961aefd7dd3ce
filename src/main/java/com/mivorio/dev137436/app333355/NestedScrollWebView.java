/*
 * A WebView that acts as a nested-scrolling child, so vertical drags are first offered to a
 * scrolling parent before WebView scrolls. Every NestedScrollingChild method delegates to one
 * NestedScrollingChildHelper built in init, always with the touch scroll type. onTouchEvent
 * carries lastMotionY and nestedYOffset across the events of one gesture and resets the offset on
 * ACTION_DOWN.
 */
package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/**
	 * Running total of how far parents have shifted this view in the window during the current
	 * gesture; each event is offset by it.
	 */
	private int nestedYOffset;
	private int lastMotionY;

	/**
	 * Reusable output arrays for the dispatch calls, where index 1 holds the vertical value.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];

	private NestedScrollingChildHelper nestedScrollingHelper;

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The helper must exist before setNestedScrollingEnabled, which delegates to it.
		nestedScrollingHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	// NestedScrollingChild interface methods

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return nestedScrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedScrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return nestedScrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return nestedScrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return nestedScrollingHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return nestedScrollingHelper.isNestedScrollingEnabled();
	}

	/**
	 * Override touch listener to add nested scrolling support.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean res = false;

		MotionEvent vtev = MotionEvent.obtain(ev);
		final int action = ev.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN) {
			nestedYOffset = 0;
		}

		final int y = (int) ev.getY();
		// The raw y is read before this offset, so deltas use window-relative positions.
		ev.offsetLocation(0, nestedYOffset);

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastMotionY = y;
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);
				res = super.onTouchEvent(ev);
				break;

			case MotionEvent.ACTION_MOVE:
				// A positive deltaY means the finger moved up. For example, 500 to 480 gives 20,
				// and if the parent pre-consumes 8, 12 remain.
				int deltaY = lastMotionY - y;
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					deltaY -= scrollConsumed[1];
					vtev.offsetLocation(0, scrollOffset[1]);
					nestedYOffset += scrollOffset[1];
				}
				final int oldY = getScrollY();
				// Subtracting the window shift keeps the next delta measured against where the
				// view now sits.
				lastMotionY = y - scrollOffset[1];
				// Only the top edge is clamped. For example, oldY 5 and deltaY -12 give newScrollY
				// 0, dyConsumed -5 and dyUnconsumed -7, which goes to the parent.
				final int newScrollY = Math.max(0, oldY + deltaY);
				final int dyConsumed = newScrollY - oldY;
				final int dyUnconsumed = deltaY - dyConsumed;
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
					lastMotionY -= scrollOffset[1];
					vtev.offsetLocation(0, scrollOffset[1]);
					nestedYOffset += scrollOffset[1];
				}
				// WebView gets the shifted copy so its own scroll matches what the parents left
				// over.
				res = super.onTouchEvent(vtev);
				vtev.recycle();
				break;

			// Every way the gesture can end or change pointers stops the nested scroll.
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_CANCEL:
				stopNestedScroll();
				res = super.onTouchEvent(ev);
				break;
		}

		return res;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		nestedScrollingHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return nestedScrollingHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void stopNestedScroll() {
		nestedScrollingHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}
}
