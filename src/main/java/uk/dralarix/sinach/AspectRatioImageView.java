/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio, driven by the scale
 * flags, ratios and parent id read from its layout attributes. onMeasure first takes the space the
 * measure specs allow, minus padding. It may tighten that space to a fraction of a chosen
 * ancestor, which findParent locates. It then scales the drawable to fit and measures with exact
 * specs, or falls back to the plain ImageView measure.
 */
package uk.dralarix.sinach;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Id of the ancestor whose size can cap this view; -1 means none was set.
	 */
	private final int parentId;
    private final boolean scaleWidth;
    private final double widthRatio;
    private final boolean scaleHeight;
    private final double heightRatio;

    public AspectRatioImageView (final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView (final Context context, final AttributeSet attrs, final int defaultStyle) {
        super(context, attrs, defaultStyle);
        final TypedArray a =
        	context.obtainStyledAttributes(
            	attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
        // aspectScale holds the scale flags: flag 1 scales the width, flag 2 the height
        scaleWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1);
        scaleHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2);
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios default to 1.0.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }
   
    @Override
    protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Space available to the drawable itself. Padding is added back when exact specs are
        // built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        
        // The ancestor is consulted only when an id is set and at least one ratio differs from its
        // 1.0 default.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
        	final View parent = findParent (this);
        	if (parent != null) {
        		final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
        		if (layoutParams != null) {
        			// A positive explicit layout width is used; otherwise the ancestor's measured
        			// width from its latest pass is used. For example, width 1000, widthRatio 0.5
        			// and padding 20 give 480, which replaces a maxWidth of 700.
        			double parentMaxWidth = (layoutParams.width > 0) ? layoutParams.width :
        				parent.getMeasuredWidth();
        			parentMaxWidth *= widthRatio;
        			parentMaxWidth -= paddingX;
        			double parentMaxHeight = (layoutParams.height > 0) ? layoutParams.height : 
        				parent.getMeasuredHeight();
        			parentMaxHeight *= heightRatio;
        			parentMaxHeight -= paddingY;
        			// The limit applies only when it is positive and tighter, so an unmeasured
        			// ancestor (size 0) leaves the spec limit in place.
        			if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
        				maxWidth = parentMaxWidth;
        			}
        			if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
        				maxHeight = parentMaxHeight;
        			}
        		}
        	}
        }
        
        final Drawable drawable = getDrawable();
        if (drawable != null) {
        	if (scaleWidth && scaleHeight) {
	            final double nativeWidth = drawable.getIntrinsicWidth();
	            final double nativeHeight = drawable.getIntrinsicHeight();
	            if (nativeWidth > 0 && nativeHeight > 0) {
	                // The smaller factor keeps both sides inside their limits. For a 200x100
	                // drawable with a 480x300 limit, the factors are 2.4 and 3.0; 2.4 gives
	                // 480x240. Math.abs keeps the factor positive when padding exceeds the spec
	                // size.
	                final double factor =
	                	Math.min (Math.abs (maxWidth / nativeWidth), Math.abs (maxHeight / nativeHeight));
	                // Adding 0.5 before the int cast rounds half up.
	                final int width = (int) (nativeWidth * factor + 0.5);
	                final int height = (int) (nativeHeight * factor + 0.5);
	                super.onMeasure(
	                	MeasureSpec.makeMeasureSpec(width + paddingX, MeasureSpec.EXACTLY),
	                	MeasureSpec.makeMeasureSpec(height + paddingY, MeasureSpec.EXACTLY));
	            } else {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
        	} else if (scaleWidth ) {
        		final double nativeWidth = drawable.getIntrinsicWidth();
        		if (nativeWidth > 0) {
        			final double nativeHeight = drawable.getIntrinsicHeight();
        			// The width spec is kept and the height follows the drawable's ratio. For
        			// example, maxWidth 480 with a 200x100 drawable gives a height of 240.
        			final int height = (int) (maxWidth * nativeHeight / nativeWidth + 0.5);
               		super.onMeasure(widthMeasureSpec,
            			MeasureSpec.makeMeasureSpec(height + paddingY, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (scaleHeight) {
				final double nativeHeight = drawable.getIntrinsicHeight();
				if (nativeHeight > 0) {
					final double nativeWidth = drawable.getIntrinsicWidth();
					// The mirror of the width-only case: the height spec is kept and the width
					// follows the ratio.
					final int width = (int) (maxHeight * nativeWidth / nativeHeight + 0.5);
               		super.onMeasure(
               			MeasureSpec.makeMeasureSpec(width + paddingX, MeasureSpec.EXACTLY),
               			heightMeasureSpec);
				} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    /**
     * Walks up the view parents until one has parentId. It returns null once a parent is not a
     * View, which happens at the top of the hierarchy.
     */
    private View findParent (final View child) {
    	final ViewParent parent = child.getParent();
    	if (parent instanceof View) {
    		final View parentView = (View)parent;
    		return
    			(parentView.getId() == parentId) ?
    					parentView :
    					findParent(parentView);
    	}
    	return null;
    }
}
