/*
 * Redraws every widget id found in the fragment's preferences on a background thread. It then has
 * the UI thread dismiss the progress dialog that PrefChangeListener shows.
 */
package unnamed;

import android.appwidget.AppWidgetManager;

import com.ixrivan.android.dss.dualsimselector.SimSelectorWidget;

import java.util.Iterator;

final class WidgetRefreshTask implements Runnable {
    private PrefChangeListener listener;

    WidgetRefreshTask(PrefChangeListener prefChangeListener) {
        this.listener = prefChangeListener;
    }

    @Override
    public final void run() {
        SettingsFragment fragment = this.listener.fragment;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(fragment.getActivity());
        Iterator iterator = Settings.loadWidgetIds(fragment.prefs, false).iterator();
        while (iterator.hasNext()) {
            SimSelectorWidget.updateWidget(fragment.getActivity(), appWidgetManager, ((Integer) iterator.next()).intValue());
        }
        // Dialogs belong to the UI thread, so the dismissal is posted there rather than done on
        // this worker thread.
        fragment.getActivity().runOnUiThread(new ProgressDismissTask(fragment));
    }
}
