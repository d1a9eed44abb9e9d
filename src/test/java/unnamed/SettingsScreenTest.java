/*
 * Robolectric tests that open the settings screen the way the launcher does and check what the
 * user sees and what gets stored. Each test sets up the phone first (SIMs, widgets, installed
 * activities), then opens the screen with Phone.openSettings, because the screen reads SIMs and
 * billing state only when it opens. Rows are found through the list adapter by preference key.
 * Widget updates and the progress dialog finish on the main looper, so tests idle it in a polling
 * loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrivan.android.dss.dualsimselector.SimSelectorWidget;

import dualsimselector.android.era19.com.dualsimselector.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installing 2 days ago puts the trial at 7 - 2 = 5 days left, which the launcher test
        // checks.
        Phone.installedDaysAgo(app, 2);
    }

    /**
     * Builds the row's view straight from the list adapter, matching by preference key, so it
     * works whether or not the row is on screen; a missing key fails with that key as the message.
     */
    private static View row(SettingsFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError(key);
    }

    private static String shownName(SettingsFragment fragment, String key) {
        return ((TextView) row(fragment, key).findViewById(R.id.prefSimInfoName)).getText().toString();
    }

    @Test
    public void launcherShowsPhoneSimNamesTrialDaysAndRateRow() throws Exception {
        // Slot 0 maps to the first-SIM row and slot 1 to the second, each using its display name.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Alpha").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setDisplayName("Beta").buildSubscriptionInfo());
        SettingsFragment fragment = Phone.openSettings(app);

        assertEquals("Trial version: 5 days left", fragment.findPreference("pref_trial_version").getSummary());
        assertEquals("Rate the app", fragment.findPreference("pref_rate_app").getTitle());
        // The stored value is name, colon, colour id, and it is written from the phone's SIM when
        // the screen opens.
        assertEquals("Beta:2131492927", fragment.prefs.getString("pref_sim_info_settings_category_second_sim", null));
        assertEquals("Alpha", shownName(fragment, "pref_sim_info_settings_category_first_sim"));
        assertEquals("Beta", shownName(fragment, "pref_sim_info_settings_category_second_sim"));
    }

    @Test
    public void simNameWithColonIsShownWhole() throws Exception {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Tele:Two").buildSubscriptionInfo());
        SettingsFragment fragment = Phone.openSettings(app);
        // The row must show the whole name, so the stored value cannot simply be split at the
        // first colon.
        assertEquals("Tele:Two", shownName(fragment, "pref_sim_info_settings_category_first_sim"));
    }

    @Test
    public void editingSimRowStoresNameAndColourAndRedrawsRowAndWidgets() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(SimSelectorWidget.class, R.layout.sim_selector_widget);
        SettingsFragment fragment = Phone.openSettings(app);
        // This option makes the widget show the SIM name, which is what the final check reads.
        fragment.prefs.edit().putBoolean("pref_widget_" + widgetId + "_PREFS_SIM_WIDGET_DISPLAY_SIM_NAME", true).commit();
        String key = "pref_sim_info_settings_category_first_sim";
        View row = row(fragment, key);

        row.findViewById(R.id.prefSimInfoName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = fragment.getFragmentManager().findFragmentByTag("sim_info_dialog").getView();
        ((EditText) dialog.findViewById(R.id.simInfoDialogNameEdit)).setText("Wo:rk");
        dialog.findViewById(R.id.simInfoDialogGreenBtn).performClick();
        dialog.findViewById(R.id.simInfoDialogOkBtn).performClick();

        assertEquals("Work:" + R.color.sim_color_green, fragment.prefs.getString(key, null));
        assertEquals("Work", ((TextView) row.findViewById(R.id.prefSimInfoName)).getText().toString());
        // Saving starts a widget refresh behind a progress dialog. The loop gives it up to 250 ×
        // 20 ms = 5 s, idling the looper on each pass, until the dialog is cleared to null.
        assertTrue(fragment.progressDialog.isShowing());
        for (int i = 0; i < 250 && fragment.progressDialog != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(fragment.progressDialog);
        TextView widgetName = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widgetSimNameFirst);
        assertEquals("Work", widgetName.getText().toString());

        // The colour button opens the same dialog. Cancel must discard both the typed name and any
        // colour choice, leaving the stored pair untouched.
        row.findViewById(R.id.prefSimInfoColorBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = fragment.getFragmentManager().findFragmentByTag("sim_info_dialog").getView();
        ((EditText) dialog.findViewById(R.id.simInfoDialogNameEdit)).setText("Other");
        dialog.findViewById(R.id.simInfoDialogCancelBtn).performClick();
        assertEquals("Work:" + R.color.sim_color_green, fragment.prefs.getString(key, null));
    }

    @Test
    public void rateRowOpensStorePage() throws Exception {
        SettingsFragment fragment = Phone.openSettings(app);
        fragment.findPreference("pref_rate_app").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("pref_rate_app"));
        // With no activity checks, any intent counts as started, so the first one the click sends
        // is the store link for this package.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(fragment.getActivity()).getNextStartedActivity().getData());
    }

    @Test
    public void rateRowOpensWebPageWithoutStoreApp() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With activity checks on, starting an intent that nothing handles throws. The store link
        // has no handler here, so the click must fall back to the http page that the registered
        // browser can open.
        shadowOf(app).checkActivities(true);
        SettingsFragment fragment = Phone.openSettings(app);
        fragment.findPreference("pref_rate_app").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("pref_rate_app"));
        assertEquals("http", shadowOf(fragment.getActivity()).getNextStartedActivity().getData().getScheme());
    }
}
