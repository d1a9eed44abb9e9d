/*
 * Callback that receives the outcome of a purchase together with the purchase it concerns.
 */
package unnamed;

public interface InventoryListener {
	   void onInventoryResult(BillingResult billingResult, Purchase purchase);

	}
