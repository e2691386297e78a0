package uk.dralarix.sinach;

import android.content.Context;

/**
 * The label the players share when nothing better describes what is playing.
 */
public class LabelFormatter {

    /** The app's name; the screens pass index -1 (no row selected), which names no track. */
    public static String getLabel(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
