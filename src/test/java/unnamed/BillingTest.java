/*
 * Tests how SettingsFragment's trial preference works with billing. Each test opens the settings
 * screen with the install age set to zero days, with or without InAppBillingServiceStandIn
 * installed. With the service, setup succeeds and the owned-items query writes IS_PREMIUM_APP_PREF
 * as false. Without it, setup fails and the kept error message reappears in a dialog when the user
 * taps to buy. Buying starts an intent sender whose result comes back through the activity, and a
 * stored premium flag replaces the trial entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Zero days installed gives the "7 days left" summary asserted below.
        Phone.installedDaysAgo(app, 0);
    }

    private static void tap(Preference preference) {
        // Calls the click listener directly instead of clicking through the list view.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void billingCheckAtStartQueriesOwnedItemsAndLeavesTrial() throws Exception {
        InAppBillingServiceStandIn.install(app);
        SettingsFragment fragment = Phone.openSettings(app);
        assertTrue(fragment.premiumManager.billingReady);
        // The default of true means only a stored false passes, which proves the owned-items
        // result was written.
        assertFalse(fragment.prefs.getBoolean("IS_PREMIUM_APP_PREF", true));
        Preference trial = fragment.findPreference("pref_trial_version");
        assertEquals("Buy full version", trial.getTitle());
        assertEquals("Trial version: 7 days left", trial.getSummary());
    }

    @Test
    public void withoutBillingServiceSetupFailsAndBuyShowsKeptError() throws Exception {
        SettingsFragment fragment = Phone.openSettings(app);
        assertFalse(fragment.premiumManager.billingReady);
        // The kept error joins the text with "(response: <code>:<name>)"; code 3 is reported when
        // no service can be bound.
        assertEquals("Billing service unavailable on device. (response: 3:Billing Unavailable)", fragment.premiumManager.lastError);
        tap(fragment.findPreference("pref_trial_version"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fragment.premiumManager.lastError, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void buyLaunchesPurchaseFlowAndItsResultComesBackThroughActivity() throws Exception {
        InAppBillingServiceStandIn.install(app);
        SettingsFragment fragment = Phone.openSettings(app);
        tap(fragment.findPreference("pref_trial_version"));
        ShadowActivity.IntentSenderRequest request = shadowOf(fragment.getActivity()).getLastIntentSenderRequest();
        // 10001 is the request code the buy flow uses, and results must come back with it to be
        // handled.
        assertEquals(10001, request.requestCode);

        // A user cancel, response 1, shows no dialog.
        shadowOf(fragment.getActivity()).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        tap(fragment.findPreference("pref_trial_version"));
        // Response 6 shows an error dialog and leaves the app non-premium.
        shadowOf(fragment.getActivity()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        assertEquals("Problem purchashing item. (response: 6:Error)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(fragment.prefs.getBoolean("IS_PREMIUM_APP_PREF", true));
    }

    @Test
    public void fullVersionShowsNoTrialAndBuyOnlyToasts() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IS_PREMIUM_APP_PREF", true).commit();
        SettingsFragment fragment = Phone.openSettings(app);
        Preference trial = fragment.findPreference("pref_trial_version");
        assertEquals("It is the full version", trial.getTitle());
        assertEquals("", trial.getSummary());
        tap(trial);
        assertEquals("It is the full version", ShadowToast.getTextOfLatestToast());
        // In the full version a tap only toasts and starts no purchase intent.
        assertNull(shadowOf(fragment.getActivity()).getLastIntentSenderRequest());
    }
}
