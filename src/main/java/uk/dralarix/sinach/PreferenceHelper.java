/*
 * Fills a settings fragment with the preferences declared in the app's preferences XML resource.
 */
package uk.dralarix.sinach;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Builds the settings screen.
 */
public class PreferenceHelper {

    public static void addPreferences(PreferenceFragmentCompat fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
    }
}
