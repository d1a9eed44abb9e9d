/*
 * Reacts only to changes of the two SIM-info preferences; any other key is ignored. It redraws
 * every stored widget at once, then redraws them again on a background thread. Meanwhile a
 * non-cancelable progress dialog stays up until WidgetRefreshTask dismisses it through
 * ProgressDismissTask.
 */
package unnamed;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;

import com.ixrivan.android.dss.dualsimselector.SimSelectorWidget;

import dualsimselector.android.era19.com.dualsimselector.R;

import java.util.ArrayList;
import java.util.Iterator;

final class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final SettingsFragment fragment;

    PrefChangeListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean isSimSetting = "pref_sim_info_settings_category_first_sim".equals(key) || "pref_sim_info_settings_category_second_sim".equals(key);

        if (isSimSetting) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(fragment.getActivity());
            // Widget ids come from key names in the same preferences, as parsed by
            // Settings.loadWidgetIds.
            ArrayList widgets = Settings.loadWidgetIds(fragment.prefs, false);
            Iterator widgetsIterator = widgets.iterator();
            while (widgetsIterator.hasNext()) {
                int widgetId = ((Integer) widgetsIterator.next()).intValue();
                SimSelectorWidget.updateWidget(fragment.getActivity(), widgetManager, widgetId);
            }

            // When this callback runs on the UI thread, runOnUiThread executes the task at once.
            // Any dialog left from an earlier change is therefore dismissed before the new one is
            // assigned below.
            fragment.getActivity().runOnUiThread(new ProgressDismissTask(fragment));

            // The worker posts its dismissal back to the UI thread. While this method still
            // occupies that thread, the dismissal runs only after progressDialog below is assigned
            // and shown.
            new Thread(new WidgetRefreshTask(this)).start();
            fragment.progressDialog = new ProgressDialog(fragment.getActivity());
            fragment.progressDialog.setIndeterminate(true);
            fragment.progressDialog.setCancelable(false);
            fragment.progressDialog.setMessage(fragment.getString(R.string.widgets_updating));
            fragment.progressDialog.show();
        }
    }
}
