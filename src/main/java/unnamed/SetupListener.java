/*
 * Callback for the result of billing setup. It comes from the service connection, or directly from
 * PremiumManager when no billing service resolves.
 */
package unnamed;

public interface SetupListener {
    void onSetupFinished(BillingResult result);
}
