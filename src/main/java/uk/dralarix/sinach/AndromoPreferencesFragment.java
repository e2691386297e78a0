package uk.dralarix.sinach;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Builds the preference screen through PreferenceHelper.addPreferences.
	 */
	@Override
	public final void a() {
		PreferenceHelper.addPreferences(this);
	}
}
