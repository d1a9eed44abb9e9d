/*
 * Builds the settings screen. It detects SIM cards, writes their names into shared preferences,
 * loads the preference layout and creates the PremiumManager that starts billing setup. It also
 * wires the rate and buy preferences and shows the trial state. The change listener registered
 * here redraws widgets when a SIM-info entry changes, and purchase results come back through
 * onActivityResult to the billing helper. progressDialog, premiumManager and prefs are
 * package-visible because the listener and task classes read and write them.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;

import dualsimselector.android.era19.com.dualsimselector.R;

import java.util.List;

public final class SettingsFragment extends PreferenceFragment {
    private Preference trialPreference;
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
    private Preference.OnPreferenceClickListener rateClickListener;
    private Preference.OnPreferenceClickListener buyClickListener;
    private Preference ratePreference;

    ProgressDialog progressDialog;
    PremiumManager premiumManager;
    SharedPreferences prefs;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Activity activity = getActivity();
        DeviceInfo info;
        // Below API 22, DeviceInfo.getInstance supplies the SIM data. From 22 on, the shared
        // instance is filled once from the active subscriptions and reused by later calls.
        if (Build.VERSION.SDK_INT < 22) {
            info = DeviceInfo.getInstance(activity);
        } else if (DeviceInfo.instance == null) {
            DeviceInfo.instance = new DeviceInfo();
            List<SubscriptionInfo> activeSubscriptions =
                     SubscriptionManager.from(activity).getActiveSubscriptionInfoList();
            // A null subscription list leaves the new instance as constructed, with no slot marked
            // ready here.
            if (activeSubscriptions != null)
            {
                for (SubscriptionInfo si : activeSubscriptions)
                {
                    int simSlot = si.getSimSlotIndex();
                    String name = si.getDisplayName().toString();

                    // Only slots 0 and 1 are read, and any other slot index is ignored. For each
                    // read slot, the display name fills both the operator name and the device id.
                    switch(simSlot)
                    {
                        case 0:
                            DeviceInfo.instance.simReady = true;
                            DeviceInfo.instance.operatorName = name;
                            DeviceInfo.instance.deviceId = name;
                            break;
                        case 1:
                            DeviceInfo.instance.simReady2 = true;
                            DeviceInfo.instance.operatorName2 = name;
                            DeviceInfo.instance.deviceId2 = name;
                            break;
                    }
                }
            }
            info = DeviceInfo.instance;
        }
        else {
            info = DeviceInfo.instance;
        }
        String shortName = info.operatorName;
        String shortName2 = info.operatorName2;
        boolean isDual = true;

        // A missing second device id marks the phone as single-SIM, so the second name is not
        // written even if operatorName2 is set.
        if (info.deviceId2 == null) {
            isDual = false;
        }
        
        SharedPreferences.Editor edit = prefs.edit();
        if (shortName != null) {
            edit.putString("pref_first_sim_name", shortName);
            edit.putString("pref_sim_info_settings_category_first_sim", shortName + ":2131492922");
        }
        if (isDual && shortName2 != null) {
            edit.putString("pref_second_sim_name", shortName2);
            edit.putString("pref_sim_info_settings_category_second_sim", shortName2 + ":2131492927");
        }
        // Automatic SIM detection is switched off every time this screen is created.
        edit.putBoolean("pref_first_auto_detect_sim", false);
        // The commit happens before this fragment's listener is registered below, so these writes
        // do not trigger its widget redraw.
        edit.commit();
        
        addPreferencesFromResource(R.xml.preferences);
        trialPreference = findPreference("pref_trial_version");
        ratePreference = findPreference("pref_rate_app");
        // A freshly created, unattached View is passed, so the premium hide inside PremiumManager
        // affects nothing on screen.
        premiumManager = new PremiumManager(getActivity(), new View(getActivity()), trialPreference, R.string.its_full_version, R.string.buy_full);
        buyClickListener = new BuyClickListener(this);
        rateClickListener = new RateClickListener(this);

        prefChangeListener = new PrefChangeListener(this);
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
        // Both preferences must exist in R.xml.preferences. findPreference returns null for a
        // missing key, and these calls would then throw.
        trialPreference.setOnPreferenceClickListener(buyClickListener);
        ratePreference.setOnPreferenceClickListener(rateClickListener);
        //if it is premium app version.
        if (PremiumManager.isPremium) {
            trialPreference.setTitle(R.string.its_full_version);
            trialPreference.setSummary("");
        } else {
            int trialDaysLeft = PremiumManager.getTrialDaysLeft(getActivity());
            String summaryString = getString(R.string.trial_version);
            // Zero days left still shows the count, with {0} replaced by 0. From -1 on, the
            // expired text is shown instead.
            if (trialDaysLeft >= 0) {
                summaryString = summaryString.replace("{0}", String.valueOf(trialDaysLeft));
            } else {
                summaryString = getString(R.string.trial_expired);
            }
            trialPreference.setSummary(summaryString);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 10001 must match the one passed to launchPurchaseFlow in
            // BuyClickListener.
            case 10001:
                // Only request 10001 reaches the billing helper. Any other code is left to the
                // superclass call above.
                premiumManager.helper.handleActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
