/*
 * Opens the app's store listing when its preference is clicked. It tries the market scheme first
 * and falls back to the web page when no activity handles that scheme.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

final class RateClickListener implements Preference.OnPreferenceClickListener {
    private SettingsFragment fragment;

    RateClickListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
      String packageName = fragment.getActivity().getPackageName();
      try {
          fragment.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                  Uri.parse("market://details?id="+packageName)));
      }
      catch(ActivityNotFoundException e) {
          // If no activity handles the web address either, this second startActivity throws out of
          // the click handler.
          fragment.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                  Uri.parse("http://play.google.com/store/apps/details?id="+packageName)));
      }
      return false;
    }
}
