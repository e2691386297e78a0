/*
 * Stand-in for the analytics service: records each event to the Android log.
 */
package uk.dralarix.sinach;

import android.util.Log;

public class Analytics {

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
