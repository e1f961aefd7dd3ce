/*
 * A FrameLayout that paints a drawable over the edges covered by system window insets, on top of
 * its children. The constructors read the insetForeground attribute into the scrim and turn
 * drawing off; fitSystemWindows stores the insets, turns drawing back on when a scrim exists and
 * schedules a redraw. draw then paints four strips, one per inset edge. Attaching and detaching
 * register the view as the drawable's callback.
 */
package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrim;
	/**
	 * Null until the first fitSystemWindows call, and nothing is painted until then; held as a
	 * copy of the passed Rect.
	 */
	private Rect insets;
	/**
	 * Reused on every draw so that painting allocates nothing.
	 */
	private Rect tempRect = new Rect();
	private InsetsCallback insetsCallback;
	
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}
	
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null)
			return;
		
		scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();
		// Drawing stays off until insets arrive, since there is nothing to paint before then.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// Children are drawn first so the scrim lies on top of them.
		super.draw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		
		if (insets != null && scrim != null) {
			int sc = canvas.save();
			// Offsets by the scroll position so the strips stay on the visible edges when the
			// content is scrolled.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			tempRect.set(0, 0, width, insets.top);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);

			// Bottom
			tempRect.set(0, height - insets.bottom, width, height);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);

			// Left
			tempRect.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);
			
			// Right
			tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);
			
			canvas.restoreToCount(sc);
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets, and super is not called, so the default padding from
		// the insets is not applied.
		return true;
	}
	
	public void setOnInsetsCallback(InsetsCallback callback) {
		insetsCallback = callback;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Lets an animated or changing scrim invalidate this view; cleared on detach so the
		// drawable no longer refers to it.
		if (scrim != null)
			scrim.setCallback(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null)
			scrim.setCallback(null);
	}
	
	public static interface InsetsCallback {
		
	}
}
