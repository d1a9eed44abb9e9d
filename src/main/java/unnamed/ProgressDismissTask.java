/*
 * Dismisses the fragment's progress dialog if one exists and clears the field. Running it twice,
 * or with no dialog, does nothing.
 */
package unnamed;

final class ProgressDismissTask implements Runnable {
    private SettingsFragment fragment;

    ProgressDismissTask(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final void run() {
        if (this.fragment.progressDialog != null) {
            this.fragment.progressDialog.dismiss();
            this.fragment.progressDialog = null;
        }
    }
}
