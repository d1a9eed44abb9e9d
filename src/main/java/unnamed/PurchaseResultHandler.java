/*
 * Handles the outcome of a purchase flow: a failure shows an error dialog with the result message,
 * while a success grants premium only when the SKU and payload match fixed values and the purchase
 * JSON is non-empty. Granting sets and saves the static flag, hides the owner's view, resets the
 * trial preference and shows a thank-you dialog; any other successful purchase is ignored.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import dualsimselector.android.era19.com.dualsimselector.R;

final class PurchaseResultHandler implements InventoryListener {
    private PremiumManager owner;
    private Context context;

    PurchaseResultHandler(PremiumManager owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void onInventoryResult(BillingResult result, Purchase info) {
        if (result.isFailure()) {
            // Handle error
            owner.showDialog(context, context.getString(R.string.buy_error), result.message, 0);
        } else if (info.sku.equals("dual_sim_selector_full") && info.payload.equals("dual_sim_selector_full+aaayqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ")) {
            String originalJson = info.json;
            if (originalJson != null && !originalJson.isEmpty()) {

                PremiumManager.isPremium = true;
                SharedPreferences.Editor editor = owner.prefs.edit();
                editor.putBoolean("IS_PREMIUM_APP_PREF", true);
                editor.commit();
                owner.view.setVisibility(View.GONE);
                if (owner.trialPreference != null) {
                    owner.trialPreference.setTitle(owner.titleResId);
                    owner.trialPreference.setSummary("");
                }
                owner.showDialog(context,
                        context.getString(R.string.thank_you),
                        context.getString(R.string.now_you_have_premium),
                        R.drawable.thanks);
            }

        }
    }
}
