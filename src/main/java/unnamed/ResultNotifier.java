/*
 * Carries an inventory query's result and inventory to the handler's thread and hands them to the
 * task's listener. InventoryQueryTask posts it only when that listener is non-null.
 */
package unnamed;

final class ResultNotifier implements Runnable {
    private InventoryQueryTask task;
    private BillingResult result;
    private Inventory inventory;

    ResultNotifier(InventoryQueryTask inventoryQueryTask, BillingResult billingResult, Inventory inventory) {
        this.task = inventoryQueryTask;
        this.result = billingResult;
        this.inventory = inventory;
    }

    @Override
    public final void run() {
        this.task.listener.onQueryInventoryFinished(this.result, this.inventory);
    }
}
