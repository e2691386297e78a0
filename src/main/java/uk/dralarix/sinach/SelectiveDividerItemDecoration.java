/*
 * Decorates a RecyclerView with the theme's list divider ahead of chosen items and extra spacing
 * at the list's ends. getItemOffsets reserves room for each item, and onDraw paints each divider
 * into that room at the item's decorated leading edge. Both use shouldDrawDivider, so reserved
 * gaps and drawn dividers match. A view holder decides for itself by implementing DividerAware,
 * and other holders follow drawAll. Position 0 is treated as a header and never divided.
 */
package uk.dralarix.sinach;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The only orientations the constructor accepts. Being private, callers pass the raw values 0
     * and 1.
     */
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;

    private Drawable divider;
    private int orientation;

    /**
     * Both start at R.dimen.material_padding. padding goes before a divided item, and spacing goes
     * before the first item and after the last.
     */
    private int padding;
    private int spacing;

    /**
     * hasHeader is set true, so the first item counted for spacing is position 1. drawAll stays
     * false unless assigned, so holders without DividerAware get no divider.
     */
    private boolean hasHeader;
    private boolean drawAll;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        //
        // Use the standard Android divider, taken from current theme
        //

        TypedArray theme = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        // Taken from the theme's listDivider attribute. Its intrinsic size sets the divider's
        // thickness.
        divider = theme.getDrawable(0);

        theme.recycle();

        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;

        hasHeader = true;

        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    /**
     * DividerAware holders choose per item, and every other holder follows drawAll.
     */
    private boolean shouldDrawDivider(View view, RecyclerView recyclerView) {
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
        if (holder instanceof DividerAware) {
            return ((DividerAware) holder).shouldDivide();
        }
        return drawAll;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();

        int top = 0;
        int bottom = 0;

        // With a header, position 1 counts as first. If the first item is also the last, only the
        // top spacing is added, because the else branch is skipped.
        if (position == (hasHeader ? 1 : 0)) {
            //
            // First item
            //

            top = spacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            //
            // Last item
            //

            bottom = spacing;
        }

        // Position 0 never gets a divider, here or in onDraw.
        boolean divide = position > 0 && shouldDrawDivider(view, parent);

        // Example, vertical, header on, padding 16 and a 1 px divider: a divided position 1 gets
        // top 16 + 16 = 32 and offset top 33. A divided middle item gets 17. A divided last item
        // gets top 17 and bottom 16.
        if (divide) {
            //
            // Divider
            //

            top += padding;
        }

        if (orientation == VERTICAL) {
            if (divide) {
                //
                // Set imaginary divider position
                //

                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);

                //
                // Set actual position
                //

                outRect.set(0, divider.getIntrinsicHeight() + top, 0, bottom);
            } else {
                //
                // Set actual position
                //

                outRect.set(0, top, 0, bottom);
            }

        } else {
            // Horizontally the same values apply along x: top becomes the left offset and bottom
            // the right.
            if (divide) {
                //
                // Set imaginary divider position
                //

                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);

                //
                // Set actual position
                //

                outRect.set(divider.getIntrinsicWidth() + top, 0, bottom, 0);
            } else {
                //
                // Set actual position
                //

                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Vertical dividers span the parent's width inside its padding, and horizontal ones span
        // its height.
        if (orientation == VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            int height = divider.getIntrinsicHeight();

            // Position 0 never gets a divider drawn, as in getItemOffsets.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                // Uses the same test as getItemOffsets, so every divider lands in a gap reserved
                // for it.
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    // Adding 0.5 before the int cast rounds a non-negative translation to the
                    // nearest pixel, so the divider follows an animating item.
                    int translationY = (int) (child.getTranslationY() + 0.5f);
                    // The divider starts at the child's decorated top, inside the gap that
                    // getItemOffsets reserved.
                    int top = parent.getLayoutManager().getDecoratedTop(child) + translationY;
                    int bottom = top + height;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            int width = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    int translationX = (int) (child.getTranslationX() + 0.5f);
                    // The divider starts at the child's decorated left, inside the gap that
                    // getItemOffsets reserved.
                    int left = parent.getLayoutManager().getDecoratedLeft(child) + translationX;
                    int right = left + width;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders that decide per item whether a divider precedes them.
     */
    public interface DividerAware {
        public boolean shouldDivide();
    }
}
