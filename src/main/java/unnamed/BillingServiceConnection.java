/*
 * Receives the bind callbacks for the billing service and stores the service proxy on the shared
 * IabHelper. It then probes which purchase types the service supports, writes the helper's
 * setupDone and subscription flags, and reports the outcome to an optional SetupListener.
 * Whichever path is taken, a non-null listener is called once per connection.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public final class BillingServiceConnection implements ServiceConnection {
    private IabHelper helper;
    private SetupListener listener;

    public BillingServiceConnection(IabHelper iabHelper, SetupListener setupListener) {
        helper = iabHelper;
        listener = setupListener;
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the proxy is cleared here. setupDone and both support flags keep whatever values
        // the last connection gave them.
        helper.service = null;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        helper.service = BillingServiceStub.asInterface(iBinder);
        String packageName = helper.appContext.getPackageName();
        try {
            // In-app support at API version 3 is required. Any nonzero answer reports that code as
            // a failure and returns with setupDone left unset.
            int response = helper.service.isBillingSupported(3, packageName, "inapp");
            if (response != 0) {
                if (listener != null) listener.onSetupFinished(new BillingResult(response, "Error checking"));
                helper.subscriptionsSupported = false;
                helper.subscriptionUpdateSupported = false;
                return;
            }
            // Subscriptions are probed at version 5 first and at version 3 only if that fails. So
            // subscriptionsSupported can be true while subscriptionUpdateSupported stays false.
            response = helper.service.isBillingSupported(5, packageName, "subs");
            helper.subscriptionUpdateSupported = response == 0;
            if (helper.subscriptionUpdateSupported) helper.subscriptionsSupported = true;
            else {
                response = helper.service.isBillingSupported(3, packageName, "subs");
                if (response == 0) helper.subscriptionsSupported = true;
                else {
                    helper.subscriptionsSupported = false;
                    helper.subscriptionUpdateSupported = false;
                }
            }
            helper.setupDone = true;
        } catch (RemoteException e) {
            // A remote failure reports code -1001 and returns early, so the success callback below
            // is skipped.
            if (listener != null) listener.onSetupFinished(new BillingResult(-1001, "RemoteException"));
            e.printStackTrace();
            return;
        }
        if (listener != null) listener.onSetupFinished(new BillingResult(0, "Setup successful."));
    }
}
