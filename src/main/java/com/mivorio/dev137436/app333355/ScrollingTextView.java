/*
 * A TextView that always reports itself focused, so behaviour tied to focus, such as marquee
 * scrolling, runs without real focus. Focus-loss and window-focus-loss events are not passed on.
 */
package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only gaining focus reaches super, so losing focus never stops what focus started.
		if (focused)
		    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus)
		    super.onWindowFocusChanged(hasWindowFocus);
    }
}
