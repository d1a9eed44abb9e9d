/*
 * On click, opens SimInfoDialogFragment for a SIM preference, passing the preference's key, SIM
 * name and color resource as arguments. The key becomes the preference name the dialog saves
 * under, which PreferenceChangeListener watches.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.ixrivan.android.dss.preferences.SimInfoPreference;

public final class SimInfoClickListener implements View.OnClickListener
{
	private SimInfoPreference preference;


	public SimInfoClickListener(SimInfoPreference simInfoPreference)
	{
		this.preference = simInfoPreference;
	}


	@Override
	public final void onClick(View v)
	{
		SimInfoDialogFragment frag = new SimInfoDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("SIM_NUMBER_BUNDLE_ARG_KEY", SimInfoPreference.readKey(preference));
		bundle.putString("SIM_NAME_BUNDLE_ARG_KEY", SimInfoPreference.readSimName(preference));
		bundle.putInt("SIM_COLOR_BUNDLE_ARG_KEY", SimInfoPreference.readColorRes(preference));
		frag.setArguments(bundle);
		frag.show(SimInfoPreference.readActivity(preference).getFragmentManager(), "sim_info_dialog");
	}
}
