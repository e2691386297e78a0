package uk.dralarix.sinach;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself focused and ignores both focus and window-focus losses, so
 * its text keeps scrolling.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overridden to return true because a {@code TextView} will only scroll if it is focused.
     *
     * @return True.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    // Focus losses are not passed on, so the text keeps scrolling.
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Overridden to pass on only window focus gains, because {@link TextView} will stop scrolling
     * if it detects that the window lost focus. Not calling the {@code super} method in that case
     * lets the view keep scrolling even if the window loses focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
        // else ignore...
    }
}
