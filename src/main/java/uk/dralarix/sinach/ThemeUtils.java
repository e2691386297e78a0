package uk.dralarix.sinach;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours for the player controls, taken from a theme (the screens pass their toolbar theme).
 */
public class ThemeUtils {

    /** The resource id an attribute of the context's theme refers to, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The theme's primary and secondary text colours, which the controls take. */
    public static TypedArray getThemeAttributes(Context context, int themeRes) {
        return context.obtainStyledAttributes(themeRes,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    public static int getControlColor(TypedArray attributes) {
        return attributes.getColor(0, Color.WHITE);
    }

    /** The colour of controls that are off, or the active colour if the theme has none. */
    public static int getInactiveControlColor(TypedArray attributes, int activeColor) {
        return attributes.getColor(1, activeColor);
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{attr});
        try {
            return attributes.getColor(0, 0);
        } finally {
            attributes.recycle();
        }
    }
}
