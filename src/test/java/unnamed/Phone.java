package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixrivan.android.dss.dualsimselector.MainActivity;

import org.robolectric.Robolectric;

/**
 * What the tests set on Robolectric's phone, and the settings screen opened as the launcher opens
 * it.
 */
public final class Phone {
    private Phone() {
    }

    public static void installedDaysAgo(Application app, int days) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * 24 * 3600 * 1000L - 60000;
    }

    /**
     * Opens the settings screen with the phone's SIMs read afresh; where billing is set up, waits
     * until owned items are queried.
     */
    static SettingsFragment openSettings(Application app) throws InterruptedException {
        DeviceInfo.instance = null;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 250 && fragment.premiumManager.billingReady && !fragment.prefs.contains("IS_PREMIUM_APP_PREF"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return fragment;
    }
}
