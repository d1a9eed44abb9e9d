/*
 * Callback for an inventory query's result. inv is null when the query failed with an
 * IabException.
 */
package unnamed;

public interface QueryInventoryListener {
	   public void onQueryInventoryFinished(BillingResult result, Inventory inv);
	}
