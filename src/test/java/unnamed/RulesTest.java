/*
 * Unit tests for the app's licensing and display rules, run under Robolectric without opening any
 * screen. They cover purchase signature checks, reading widget ids from preference keys, the
 * seven-day trial count, how billing query and purchase callbacks set or clear the stored premium
 * flag, and how colour ids map to SIM colours and icons. The premium flag lives in two places, the
 * static PremiumManager.isPremium and the "IS_PREMIUM_APP_PREF" preference, so every test starts
 * with the static reset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;

import com.ixrivan.android.dss.dualsimselector.SimSelectorWidget;
import com.ixrivan.android.dss.preferences.SimInfoPreference;

import dualsimselector.android.era19.com.dualsimselector.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The static flag outlives a single test, unlike Robolectric's per-test application and
        // preferences, so it is cleared here to keep one test's purchase from unlocking the next.
        PremiumManager.isPremium = false;
    }

    @Test
    public void purchaseSignatureIsCheckedAgainstTheKey() throws Exception {
        // A fresh RSA pair per run: the public half is Base64 without line breaks, which is the
        // key form verifyPurchase takes, and the data is signed with SHA1withRSA to match its
        // check.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"dual_sim_selector_full\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Settings.verifyPurchase(key, data, signature));
        // One trailing space in the signed data is enough to fail, as is a signature that is not
        // Base64, an empty signature or an empty key; all of these return false rather than throw.
        assertFalse(Settings.verifyPurchase(key, data + " ", signature));
        assertFalse(Settings.verifyPurchase(key, data, "%%%"));
        assertFalse(Settings.verifyPurchase(key, data, ""));
        assertFalse(Settings.verifyPurchase("", data, signature));
        // A key that decodes as Base64 but is not a public key is the one case that must raise
        // IllegalArgumentException instead of returning false.
        try {
            Settings.verifyPurchase("AAAA", data, signature);
            throw new AssertionError("a malformed key must throw");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void widgetIdsComeOnlyFromWidgetKeysBelowTheShortcutRange() {
        // Only 42 qualifies: its two keys give one id, not a duplicate; id 0 is left out;
        // MAX_WIDGET_ID + 1 is above the range; "x_pref_widget_5" lacks the prefix at the start;
        // "pref_widget_" has no number; "other_7" has a different prefix.
        prefs.edit().putBoolean("pref_widget_42_PREFS_SIM_WIDGET_DISPLAY_SIM_NAME", true).putInt("pref_widget_42_PREFS_SIM_WIDGET_ACTION", 0)
                .putInt("pref_widget_0_PREFS_SIM_WIDGET_ACTION", 0).putInt("pref_widget_" + (Constants.MAX_WIDGET_ID + 1) + "_X", 0)
                .putInt("x_pref_widget_5", 0).putInt("pref_widget_", 0).putInt("other_7", 0).commit();
        assertEquals(List.of(42), Settings.loadWidgetIds(prefs, false));
    }

    @Test
    public void trialLastsThroughDaySevenThenExpires() {
        // installedDaysAgo also subtracts one extra minute, so each count sits just past a whole
        // day: 3 days gives 7 - 3 = 4 days left.
        Phone.installedDaysAgo(app, 3);
        assertEquals(4, PremiumManager.getTrialDaysLeft(app));
        // On day 7 the count reaches 0 and the trial still counts as running; it expires only when
        // the count goes negative, on day 8.
        Phone.installedDaysAgo(app, 7);
        assertEquals(0, PremiumManager.getTrialDaysLeft(app));
        assertFalse(SimSelectorWidget.isTrialExpired(app));
        Phone.installedDaysAgo(app, 8);
        assertEquals(-1, PremiumManager.getTrialDaysLeft(app));
        assertTrue(SimSelectorWidget.isTrialExpired(app));
        // Once the premium preference is set, the trial is not expired whatever the install age,
        // and the days left read as the full 7.
        prefs.edit().putBoolean("IS_PREMIUM_APP_PREF", true).commit();
        assertFalse(SimSelectorWidget.isTrialExpired(app));
        assertEquals(7, PremiumManager.getTrialDaysLeft(app));
    }

    private PremiumManager manager(Preference trial) {
        // The View is what the manager hides once the app is paid for, and the Preference, which
        // may be null, is the row whose title and summary show trial or full-version text.
        return new PremiumManager(app, new View(app), trial, R.string.its_full_version, R.string.buy_full);
    }

    @Test
    public void ownedItemsQuerySetsAndClearsThePremiumFlag() {
        Phone.installedDaysAgo(app, 2);
        Preference trial = new Preference(app);
        PremiumManager manager = manager(trial);
        Inventory inventory = new Inventory();
        // The query counts the item as owned because its key is present in skuDetailsMap; the null
        // value is never read here.
        inventory.skuDetailsMap.put("dual_sim_selector_full", null);
        manager.inventoryCallback.onQueryInventoryFinished(new BillingResult(0, null), inventory);
        assertTrue(prefs.getBoolean("IS_PREMIUM_APP_PREF", false));
        assertEquals("It is the full version", trial.getTitle());
        assertEquals(View.GONE, manager.view.getVisibility());

        // A failed query (code 6, null inventory) must leave the stored flag as it was, so a
        // billing error never takes away a purchase.
        manager.inventoryCallback.onQueryInventoryFinished(new BillingResult(6, null), null);
        assertTrue(prefs.getBoolean("IS_PREMIUM_APP_PREF", false));

        // A successful query that lists nothing clears both flags and brings the trial text back:
        // installed 2 days ago gives 7 - 2 = 5 days left.
        manager.inventoryCallback.onQueryInventoryFinished(new BillingResult(0, null), new Inventory());
        assertFalse(prefs.getBoolean("IS_PREMIUM_APP_PREF", true));
        assertFalse(PremiumManager.isPremium);
        assertEquals("Buy full version", trial.getTitle());
        assertEquals("Trial version: 5 days left", trial.getSummary());
        // After 9 days the count is negative, so the same empty query shows the expired text
        // instead of a count.
        Phone.installedDaysAgo(app, 9);
        manager.inventoryCallback.onQueryInventoryFinished(new BillingResult(0, null), new Inventory());
        assertEquals("Trial period has expired", trial.getSummary());
    }

    @Test
    public void purchaseUnlocksOnlyTheFullVersionWithItsPayload() throws Exception {
        // A null trial row checks that the purchase path works when there is no row to update.
        PremiumManager manager = manager(null);
        // Both conditions must hold: the first call has the right payload but the wrong product,
        // and the second has the right product but the wrong payload, so neither unlocks or shows
        // a dialog.
        String payload = "dual_sim_selector_full+aaayqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
        manager.purchaseListener.onInventoryResult(new BillingResult(0, null),
                new Purchase("inapp", "{\"productId\":\"other\",\"developerPayload\":\"" + payload + "\"}", "sig"));
        manager.purchaseListener.onInventoryResult(new BillingResult(0, null),
                new Purchase("inapp", "{\"productId\":\"dual_sim_selector_full\",\"developerPayload\":\"x\"}", "sig"));
        assertFalse(prefs.getBoolean("IS_PREMIUM_APP_PREF", false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only the full-version product with this payload sets the preference and shows the
        // thank-you dialog.
        manager.purchaseListener.onInventoryResult(new BillingResult(0, null),
                new Purchase("inapp", "{\"productId\":\"dual_sim_selector_full\",\"developerPayload\":\"" + payload + "\"}", "sig"));
        assertTrue(prefs.getBoolean("IS_PREMIUM_APP_PREF", false));
        assertEquals("Thank you!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void storedColourIdsResolveToSimColours() {
        // Each id, whether a literal integer or a resource that is not a SIM colour, maps to one
        // SIM colour. An existing SIM colour maps to itself, and an id with no mapping, such as a
        // string resource, falls back to black.
        assertEquals(R.color.sim_color_blue, SimInfoPreference.resolveColorRes(app, 2131492922));
        assertEquals(R.color.sim_color_blue, SimInfoPreference.resolveColorRes(app, R.color.primary_text_default_material_light));
        assertEquals(R.color.sim_color_red, SimInfoPreference.resolveColorRes(app, 2131492927));
        assertEquals(R.color.sim_color_green, SimInfoPreference.resolveColorRes(app, R.id.buttonPanel));
        assertEquals(R.color.sim_color_vilate, SimInfoPreference.resolveColorRes(app, R.id.checkbox));
        assertEquals(R.color.sim_color_black, SimInfoPreference.resolveColorRes(app, R.id.customPanel));
        assertEquals(R.color.sim_color_deep_green, SimInfoPreference.resolveColorRes(app, R.color.sim_color_deep_green));
        assertEquals(R.color.sim_color_black, SimInfoPreference.resolveColorRes(app, R.string.app_name));
    }

    @Test
    public void simIconsFollowDesignColourAndSize() {
        // The design number picks the style, 1 for simple and 2 for chip, and the flag picks the
        // _196 size. The colour comes from the same id mapping, so an unmapped id again gives the
        // black icon.
        assertEquals(R.drawable.sim_simple_deep_blue, SimSelectorWidget.getSimIconResource(app, R.color.sim_color_deep_blue, 1, false));
        assertEquals(R.drawable.sim_chip_purple_196, SimSelectorWidget.getSimIconResource(app, R.color.sim_color_vilate, 2, true));
        assertEquals(R.drawable.sim_chip_orange, SimSelectorWidget.getSimIconResource(app, 2131492927, 2, false));
        assertEquals(R.drawable.sim_simple_black_196, SimSelectorWidget.getSimIconResource(app, R.string.app_name, 1, true));
        assertEquals(R.drawable.sim_simple_black, SimSelectorWidget.getSimIconResource(app, R.string.app_name, 1, false));
        assertEquals(R.drawable.sim_chip_black_196, SimSelectorWidget.getSimIconResource(app, R.string.app_name, 2, true));
    }
}
