/*
 * Preference fragment that fills its screen by passing itself to PreferenceHelper.addPreferences
 * when preferences are created.
 */
package uk.dralarix.sinach;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		PreferenceHelper.addPreferences(this);
	}
}
