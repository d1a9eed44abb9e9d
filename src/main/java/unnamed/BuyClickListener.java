/*
 * Handles clicks on the purchase preference. A premium user gets a toast, and a user whose billing
 * is not ready gets an error dialog with the stored error text. Otherwise the purchase flow starts
 * for the one full-version item, with PremiumManager's purchase listener receiving the result.
 */
package unnamed;

import android.app.Activity;
import android.preference.Preference;
import android.widget.Toast;

import dualsimselector.android.era19.com.dualsimselector.R;

final class BuyClickListener implements Preference.OnPreferenceClickListener {
    private SettingsFragment fragment;

    BuyClickListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (!PremiumManager.isPremium) {
            // billingReady becomes true only in SetupResultHandler after setup succeeds, so clicks
            // made before the service answers also land here. lastError may still be null then,
            // and showDialog substitutes a generic message. Icon 0 differs from -1, so setIcon(0)
            // is still called.
            if (!fragment.premiumManager.billingReady) {
                fragment.premiumManager.showDialog(fragment.getActivity(), fragment.getString(R.string.buy_error), fragment.premiumManager.lastError, 0);
            } else {
                PremiumManager manager = fragment.premiumManager;
                Activity activity = fragment.getActivity();
                // Request code 10001 routes the result back through
                // SettingsFragment.onActivityResult. FragmentActivity takes only 16-bit codes.
                manager.helper.launchPurchaseFlow(activity, "dual_sim_selector_full", "inapp", null, 10001, manager.purchaseListener,
                        "dual_sim_selector_full+aaayqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            }
        } else {
            Toast.makeText(fragment.getActivity(), R.string.its_full_version, Toast.LENGTH_LONG).show();
        }
        // Returning false leaves the preference's default click handling in effect.
        return false;
    }
}
