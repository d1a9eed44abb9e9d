/*
 * Records the billing setup outcome on PremiumManager. On success it marks billing ready and
 * starts a full inventory query, including item details, on a new thread. On failure it stores the
 * result's message as lastError.
 */
package unnamed;

import android.os.Handler;

final class SetupResultHandler implements SetupListener {
    private PremiumManager manager;

    SetupResultHandler(PremiumManager premiumManager) {
        this.manager = premiumManager;
    }

    @Override
    public final void onSetupFinished(BillingResult result) {
        if (result.isSuccess()) {
            this.manager.billingReady = true;
            IabHelper helper = this.manager.helper;
            QueryInventoryListener inventoryCallback = this.manager.inventoryCallback;
            // new Handler() binds to the current thread's Looper, so this must run on a thread
            // with a looper, such as the main thread. The inventory result is delivered back on
            // that thread.
            Handler handler = new Handler();
            helper.checkSetupDone("queryInventory");
            // The helper is marked busy before the thread starts. InventoryQueryTask ends the
            // operation once the query returns.
            helper.flagAsyncOperation("refresh inventory");
            new Thread(new InventoryQueryTask(helper, true, null, inventoryCallback, handler)).start();
        } else {
            this.manager.billingReady = false;
            this.manager.lastError = result.message;
        }
    }
}
