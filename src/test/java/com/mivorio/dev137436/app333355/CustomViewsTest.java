/*
 * Exercises the app's custom views under Robolectric by driving measure, layout, draw, window
 * insets and touch events by hand, then checking what comes out. RecordingCanvas collects the
 * drawn rectangles so that scrim bands and list dividers can be compared as ordered lists of Rect.
 * Parent stands in for a nested-scrolling ancestor and records the scroll deltas a web view
 * reports to it. The list helper builds the four-item RecyclerView that both divider tests share.
 * Private fields with no getter are read through ReflectionHelpers, so renaming them breaks these
 * tests at run time, not at compile time.
 */
package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.databinding.ObservableInt;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.NestedScrollingParent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	/**
	 * The Robolectric application context, used to build every view and to load resources in these
	 * tests.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Keeps the rectangles ColorDrawables fill, and the bounds of {@code bitmapSource} whenever a
	 * bitmap is drawn (Robolectric's legacy BitmapDrawable draws at 0,0 whatever its bounds).
	 */
	static class RecordingCanvas extends Canvas {
		/**
		 * Kept in drawing order, and the tests compare it against ordered lists, so the order of
		 * the draw calls is part of what they check.
		 */
		final List<Rect> rects = new ArrayList<>();
		Drawable bitmapSource;

		@Override
		public void drawRect(Rect r, Paint paint) {
			// Copies the rectangle so that later changes the caller makes to the passed Rect do
			// not alter what was recorded.
			rects.add(new Rect(r));
		}

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			// bitmapSource must be set before any bitmap is drawn; while it is null this throws
			// NullPointerException. copyBounds returns a new Rect, so the record does not change
			// if the drawable's bounds move later.
			rects.add(bitmapSource.copyBounds());
		}
	}

	/**
	 * Builds a one-attribute set with the value written as XML would hold it, either a literal
	 * colour or number or a resource reference.
	 */
	private static AttributeSet attrs(int attr, String value) {
		return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
	}

	@Test
	public void scrimLayoutsPaintTheFourInsetBandsOnlyOnceInsetsArrive() {
		AttributeSet scrim = attrs(R.attr.insetForeground, "#80FF0000");
		ViewGroup[] layouts = {
				new ScrimInsetsFrameLayout(context, scrim),
				new ScrimInsetsLinearLayout(context, scrim),
				new ScrimInsetsRelativeLayout(context, scrim)};
		for (ViewGroup layout : layouts) {
			layout.measure(makeMeasureSpec(100, EXACTLY), makeMeasureSpec(200, EXACTLY));
			layout.layout(0, 0, 100, 200);
			RecordingCanvas before = new RecordingCanvas();
			layout.draw(before);
			// Before any insets are applied nothing is painted at all; the class name in the
			// message shows which of the three layouts failed.
			assertEquals(layout.getClass().getSimpleName(), 0, before.rects.size());

			layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
					.setSystemWindowInsets(Insets.of(4, 10, 6, 20)).build());
			RecordingCanvas after = new RecordingCanvas();
			layout.draw(after);
			// The order is top, bottom, left, right. Because the side bands stop at the top and
			// bottom bands, no corner is painted twice.
			assertEquals(layout.getClass().getSimpleName(), Arrays.asList(
					new Rect(0, 0, 100, 10), new Rect(0, 180, 100, 200),
					new Rect(0, 10, 4, 180), new Rect(94, 10, 100, 180)), after.rects);
		}
	}

	/**
	 * Throws ClassCastException unless the view's colour filter is a PorterDuffColorFilter. Gives
	 * the mode plus the colour in hex, for example "SRC_IN ff00ff00"; opaque colours always print
	 * eight digits.
	 */
	private static String tint(TintableImageView view) {
		PorterDuffColorFilter filter = (PorterDuffColorFilter) view.getColorFilter();
		return filter.getMode() + " " + Integer.toHexString(filter.getColor());
	}

	@Test
	public void tintableImageViewTintsByStateColourAndBinding() {
		// tab_indicator_text: white when selected, 0xFF808080 otherwise.
		TintableImageView stateful = new TintableImageView(context,
				attrs(R.attr.tint, "@android:color/tab_indicator_text"));
		// Unselected, the view takes the state list's default colour.
		assertEquals("SRC_IN ff808080", tint(stateful));
		stateful.setSelected(true);
		assertEquals("SRC_IN ffffffff", tint(stateful));

		TintableImageView plain = new TintableImageView(context, attrs(R.attr.tint, "#FF00FF00"));
		assertEquals("SRC_IN ff00ff00", tint(plain));

		// Once a tint is bound, selecting the view keeps the bound colour (0xFF0000FF) instead of
		// switching back to a state-based one.
		TintableImageView.bindTint(plain, new ObservableInt(0xFF0000FF));
		plain.setSelected(true);
		assertEquals("SRC_IN ff0000ff", tint(plain));
	}

	@Test
	public void slidingPanelDurationIs300UnlessItsAttributeSetsIt() {
		SlidingPanel unset = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
		// getField reads the private field by name and casts it to the asserted type.
		assertEquals(300, (int) ReflectionHelpers.getField(unset, "duration"));
		// The fade animation is built even when the attribute set is empty.
		assertNotNull(ReflectionHelpers.getField(unset, "fadeAnimation"));

		SlidingPanel set = new SlidingPanel(context, attrs(R.attr.duration, "450"));
		assertEquals(450, (int) ReflectionHelpers.getField(set, "duration"));
	}

	/** Takes 4px of every drag before the child scrolls and records what the child reports after. */
	static class Parent extends FrameLayout implements NestedScrollingParent {
		/**
		 * For each drag this holds the pre-scroll dy, followed by the child's consumed and
		 * unconsumed dy.
		 */
		final List<Integer> seen = new ArrayList<>();

		Parent(Context context) {
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes) {
			// Only vertical nested scrolls are accepted, so a horizontal drag never reaches the
			// callbacks below.
			return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
		}

		@Override
		public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			seen.add(dy);
			// A drag downward gives a negative dy (the finger moves from 100 to 120, so dy is
			// -20). Writing -4 takes four pixels of it, which leaves -16 for the web view.
			consumed[1] = -4;
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			seen.add(dyConsumed);
			seen.add(dyUnconsumed);
		}
	}

	@Test
	public void webViewDragDownNearTheTopSplitsIntoConsumedAndUnconsumed() {
		Parent parent = new Parent(context);
		// The web view is added to Parent so that its nested scroll finds Parent as the ancestor
		// that accepts it.
		NestedScrollWebView web = new NestedScrollWebView(context, Robolectric.buildAttributeSet().build());
		parent.addView(web);
		// Scrolled down 5px, the page can only give back 5px when it scrolls toward the top.
		web.scrollTo(0, 5);

		// The down event is at time 0 and the move at time 10 ms, in the same column; only the y
		// change matters here.
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
		web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 120, 0));

		// A 20px drag down: the parent takes 4 first, the page scrolls up its last 5, 11 remain.
		assertEquals(Arrays.asList(-20, -5, -11), parent.seen);
	}

	/**
	 * Lets the divider decoration ask each holder whether it wants a divider. The flag is fixed
	 * when the holder is created.
	 */
	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
		final boolean divider;

		Holder(View view, boolean divider) {
			super(view);
			this.divider = divider;
		}

		@Override
		public boolean hasDivider() {
			return divider;
		}
	}

	/** Four 20px items; the one at position 2 wants no divider. */
	private RecyclerView list(int orientation) {
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context, orientation, false));
		list.setAdapter(new RecyclerView.Adapter<Holder>() {
			@Override
			public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
				View view = new View(parent.getContext());
				boolean vertical = orientation == LinearLayoutManager.VERTICAL;
				// -1 is MATCH_PARENT. Vertical items are full width and 20px tall; horizontal
				// items are 20px wide and full height.
				view.setLayoutParams(new RecyclerView.LayoutParams(vertical ? -1 : 20, vertical ? 20 : -1));
				// The view type equals the position, so the holder at position 2 is the only one
				// built without a divider.
				return new Holder(view, viewType != 2);
			}

			@Override
			public int getItemViewType(int position) {
				// Giving each position its own view type stops RecyclerView from reusing a holder,
				// and its divider flag, at another position.
				return position;
			}

			@Override
			public void onBindViewHolder(Holder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 4;
			}
		});
		// The divider drawable comes from the listDivider attribute. It points at a platform
		// drawable whose width and height differ, so the tests can tell which of the two
		// dimensions is used along each orientation.
		list.addItemDecoration(new SelectiveDividerItemDecoration(context,
				attrs(android.R.attr.listDivider, "@android:drawable/arrow_up_float"), orientation));
		// Top padding 5 and bottom padding 7; in the 300px list this puts horizontal dividers
		// between y=5 and y=300-7=293.
		list.setPadding(0, 5, 0, 7);
		// 300x300 is large enough for all four 20px items plus their offsets, so every item is
		// laid out as a child.
		list.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(300, EXACTLY));
		list.layout(0, 0, 300, 300);
		return list;
	}

	@Test
	public void dividerOffsetsFollowPositionAndOrientation() {
		// The base padding that the decoration adds to offsets, in pixels.
		int p = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		int w = context.getDrawable(android.R.drawable.arrow_up_float).getIntrinsicWidth();
		int h = context.getDrawable(android.R.drawable.arrow_up_float).getIntrinsicHeight();
		// Width and height must differ, or a mix-up between them would still pass.
		assertNotEquals(w, h);
		for (int orientation : new int[] {LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
			boolean vertical = orientation == LinearLayoutManager.VERTICAL;
			int size = vertical ? h : w;
			RecyclerView list = list(orientation);
			RecyclerView.LayoutManager lm = list.getLayoutManager();
			// {leading, trailing} per position: position 1 takes the leading edge padding, the last
			// the trailing one; every divider item adds the base padding and the divider's size.
			int[][] expected = {{0, 0}, {2 * p + size, 0}, {0, 0}, {p + size, p}};
			assertEquals(4, list.getChildCount());
			for (int i = 0; i < 4; i++) {
				View child = list.getChildAt(i);
				// Index 0 holds the vertical edges (top and bottom) and index 1 the horizontal
				// edges (left and right). along picks the scrolling axis.
				int[] lead = {lm.getTopDecorationHeight(child), lm.getLeftDecorationWidth(child)};
				int[] trail = {lm.getBottomDecorationHeight(child), lm.getRightDecorationWidth(child)};
				int along = vertical ? 0 : 1;
				String where = (vertical ? "vertical " : "horizontal ") + i;
				assertEquals(where, expected[i][0], lead[along]);
				assertEquals(where, expected[i][1], trail[along]);
				// Offsets on the cross axis must add up to zero, so padding placed on the wrong
				// axis fails the test.
				assertEquals(where, 0, lead[1 - along] + trail[1 - along]);
			}
		}
	}

	@Test
	public void horizontalDividersAreTheDrawableWideAndSpanThePaddedHeight() {
		RecyclerView list = list(LinearLayoutManager.HORIZONTAL);
		int w = context.getDrawable(android.R.drawable.arrow_up_float).getIntrinsicWidth();
		RecordingCanvas canvas = new RecordingCanvas();
		// The decoration's private divider drawable becomes bitmapSource, so drawBitmap records
		// its bounds and not the point it was drawn at.
		canvas.bitmapSource = ReflectionHelpers.getField(list.getItemDecorationAt(0), "divider");
		list.draw(canvas);

		// Each divider's left edge is expected at the child's own left after layout, and it runs w
		// pixels to the right.
		int left1 = list.getChildAt(1).getLeft();
		int left3 = list.getChildAt(3).getLeft();
		assertEquals(Arrays.asList(new Rect(left1, 5, left1 + w, 293), new Rect(left3, 5, left3 + w, 293)),
				canvas.rects);
	}
}
