package com.ixrivan.android.dss.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.ixrivan.android.dss.dualsimselector.MainActivity;
import com.ixrivan.android.dss.preferences.SimInfoPreference;

import dualsimselector.android.era19.com.dualsimselector.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric the way a launcher does, with the store's billing stand-in
 * installed, and prints what the settings screen shows. A launcher, not a test: it asserts
 * nothing. JUnit is only the way into Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric reports an install time of 0 (1970); installing the app makes it now.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
        InAppBillingServiceStandIn.install(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The owned-items query runs on its own thread and posts its result to the main looper.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (int i = 0; i < 250 && !prefs.contains("IS_PREMIUM_APP_PREF"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Billing: " + (prefs.contains("IS_PREMIUM_APP_PREF")
                ? "owned items queried, premium " + prefs.getBoolean("IS_PREMIUM_APP_PREF", false) : "no answer"));

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference row = (Preference) adapter.getItem(i);
            if (row instanceof SimInfoPreference) {
                TextView name = adapter.getView(i, null, list).findViewById(R.id.prefSimInfoName);
                System.out.println("  SIM row " + row.getKey() + ": " + name.getText());
            } else {
                CharSequence summary = row.getSummary();
                System.out.println((row.getKey() == null || row.getKey().endsWith("_category") ? "[" + row.getTitle() + "]"
                        : "  " + row.getTitle() + (summary == null || summary.length() == 0 ? "" : " - " + summary)));
            }
        }
    }
}
