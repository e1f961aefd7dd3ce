/*
 * A LinearLayout that paints a drawable over the areas covered by system window insets, drawn
 * after its children. The scrim comes from the insetForeground attribute at construction, when
 * drawing is turned off. fitSystemWindows keeps a copy of the insets, enables drawing if a scrim
 * exists and asks for a redraw. draw paints one strip per edge, and attach and detach set or clear
 * the drawable's callback.
 */
package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	private Drawable scrim;
	/**
	 * Stays null until fitSystemWindows runs, and draw paints nothing until then.
	 */
	private Rect insets;
	/**
	 * One Rect shared by all four strips to avoid allocating on each frame.
	 */
	private Rect tempRect = new Rect();
	private InsetsCallback insetsCallback;
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Reads the attribute set declared for ScrimInsetsFrameLayout, so all three scrim layouts
		// take the same insetForeground attribute.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null)
			return;
		
		scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();
		// Skips drawing until insets are known; fitSystemWindows turns it back on.
		setWillNotDraw(true);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		int width = getWidth();
		int height = getHeight();

		if (insets != null && scrim != null) {
			int sc = canvas.save();
			// Keeps the strips fixed to the view's visible bounds when it is scrolled.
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
			
			// Undoes the translate so later drawing on this canvas is not shifted.
			canvas.restoreToCount(sc);
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		// Drawing is enabled only when there is a scrim to paint.
		setWillNotDraw(scrim == null);
		ViewCompat.postInvalidateOnAnimation(this);
		// Consumes the insets without calling super, so no padding is applied from them.
		return true;
	}
	
	public void setOnInsetsCallback(InsetsCallback callback) {
		insetsCallback = callback;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering the view as the callback lets the drawable request redraws while attached.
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
