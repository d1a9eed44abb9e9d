/*
 * Refreshes a SimInfoPreference's view whenever the shared preference stored under that
 * preference's own key changes, such as when SimInfoDialogFragment saves a SIM's name and color.
 */
package unnamed;

import android.content.SharedPreferences;

import com.ixrivan.android.dss.preferences.SimInfoPreference;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private SimInfoPreference preference;


	public PreferenceChangeListener(SimInfoPreference simInfoPreference)
	{
		this.preference = simInfoPreference;
	}


	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (SimInfoPreference.readKey(preference).equals(key)) {
			SimInfoPreference.refreshView(preference);
		}
	}
}
