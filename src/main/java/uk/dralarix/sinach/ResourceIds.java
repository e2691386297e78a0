package uk.dralarix.sinach;

/**
 * The app's resource ids that the custom views read.
 */
public class ResourceIds {

    public static class Styleables {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
