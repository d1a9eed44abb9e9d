/*
 * Dialog button handler that cancels the dialog it belongs to. The PremiumManager passed in is not
 * kept.
 */
package unnamed;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    DismissClickListener(PremiumManager manager) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
