/*
 * Runs an inventory query on a worker thread and ends the helper's async operation. It then posts
 * the result through a Handler, so the listener runs on that handler's thread.
 */
package unnamed;

import android.os.Handler;

import java.util.List;

public final class InventoryQueryTask implements Runnable {
    private IabHelper helper;
    private boolean querySkuDetails;
    private List moreSkus;

    final QueryInventoryListener listener;

    private Handler handler;

    public InventoryQueryTask(IabHelper iabHelper, boolean querySkuDetails, List list, QueryInventoryListener queryInventoryListener, Handler handler) {
        this.helper = iabHelper;
        this.querySkuDetails = querySkuDetails;
        this.moreSkus = list;
        this.listener = queryInventoryListener;
        this.handler = handler;
    }

    @Override
    public final void run() {
        Inventory inventory = null;
        BillingResult billingResult = new BillingResult(0, "Inventory refresh successful.");
        try {
            // On IabException, the exception's result replaces the success result and inventory
            // stays null, so the listener must accept a null Inventory.
            inventory = helper.queryInventory(this.querySkuDetails, this.moreSkus);
        } catch (IabException e) {
            billingResult = e.result;
        }
        // Runs on both the success and the failure path. It pairs with the flagAsyncOperation call
        // that SetupResultHandler makes before starting this task.
        helper.endAsyncOperation();
        if (listener != null) this.handler.post(new ResultNotifier(this, billingResult, inventory));
    }
}
