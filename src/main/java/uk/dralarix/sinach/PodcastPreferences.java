/*
 * Reads the stream type setting from the default shared preferences, where the settings screen
 * stores it.
 */
package uk.dralarix.sinach;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The players' settings, as the settings screen stores them.
 */
public class PodcastPreferences {

    public static final String STREAM_TYPE = "stream_type";

    public static StreamType getStreamType(Context context) {
        // Falls back to STREAM when unset; a stored name that matches no constant makes valueOf
        // throw.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(STREAM_TYPE, StreamType.STREAM.name()));
    }
}
