/*
 * Relative layout that paints a scrim drawable across the system-window insets it is given,
 * leaving the central area to its children. applyAttributes loads the drawable from XML,
 * fitSystemWindows keeps the insets and posts a redraw, and draw paints four edge bands on top of
 * the children. No scrim appears until both a drawable and insets exist.
 */
package uk.dralarix.sinach;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrim;
    /**
     * Copy of the last insets received, null until fitSystemWindows has run.
     */
    private Rect insets;
    /**
     * A single Rect reused for each band, so draw allocates nothing.
     */
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyAttributes(context, attrs, defStyle);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the same styleable as the frame variant. Its insetForeground attribute is taken as the
        // scrim drawable.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrim != null) {
            // Top and bottom bands run the full width, and the left and right bands fill only the
            // height between them, so corners are covered once. With width 1080, height 1920 and
            // insets top 63, bottom 0, left 0: only the top band, 0..63, has any area.
            int sc = canvas.save();
            // Moves drawing by the scroll offset so the bands sit at the visible edges.
            // restoreToCount takes the move back.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copying means later edits to the caller's Rect do not change the stored insets.
        // Returning true reports the insets as consumed.
        this.insets = new Rect(insets);
        // Drawing is turned on only when a scrim exists, and a redraw is scheduled for the next
        // frame.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Being the drawable's callback lets it invalidate this view as it changes. The link
            // is removed on detach so the drawable no longer refers to the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {

    }
}
