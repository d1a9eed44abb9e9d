/*
 * Applies an inventory query result to PremiumManager. On success it sets the static premium flag
 * from ownership of one SKU, updates the owner's view and trial preference to match, and saves the
 * flag; a failed query changes nothing.
 */
package unnamed;

import android.content.SharedPreferences;
import android.view.View;

import dualsimselector.android.era19.com.dualsimselector.R;

final class InventoryQueryHandler implements QueryInventoryListener {

    private PremiumManager owner;

    InventoryQueryHandler(PremiumManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
        if (!result.isFailure()) {
            // The assignment happens inside the test, so isPremium is updated before either branch
            // runs.
            if (!(PremiumManager.isPremium = inventory.skuDetailsMap.containsKey("dual_sim_selector_full"))) {
                owner.view.setVisibility(View.VISIBLE);
                if (owner.trialPreference != null) {
                    owner.trialPreference.setTitle(owner.buyResId);
                    int left = PremiumManager.getTrialDaysLeft(owner.context);
                    String summary;
                    String trial = owner.context.getString(R.string.trial_version);
                    // Zero days left still shows the trial text (3 days replaces {0} with "3");
                    // only a negative count shows the expired text.
                    if (left >= 0) {
                        summary = trial.replace("{0}", String.valueOf(left));
                    } else {
                        summary = owner.context.getString(R.string.trial_expired);
                    }
                    owner.trialPreference.setSummary(summary);
                }
            } else {
                owner.view.setVisibility(View.GONE);
                if (owner.trialPreference != null) {
                    owner.trialPreference.setTitle(owner.titleResId);
                    owner.trialPreference.setSummary("");
                }
            }

            SharedPreferences.Editor editor = owner.prefs.edit();
            editor.putBoolean("IS_PREMIUM_APP_PREF", PremiumManager.isPremium);
            editor.commit();
        }

    }
}
