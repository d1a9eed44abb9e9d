/*
 * Unit tests for IabHelper with a java.lang.reflect.Proxy set as its service. Each proxied call
 * appends its arguments to calls and returns whatever the Answer registered under the method name
 * gives. setUp marks setup as done so purchase and inventory calls run without binding. The tests
 * cover response-code text, the message of each purchase-flow outcome, the one-async-operation
 * guard, inventory paging and 20-sku detail chunks, inventory error codes, and the setup outcomes
 * reported through BillingServiceConnection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /**
     * A custom interface, because the lambdas must be able to throw the checked RemoteException.
     */
    interface Answer {
        Object answer(Object[] args) throws RemoteException;
    }

    private Application app;
    private IabHelper helper;
    private final Map<String, Answer> answers = new HashMap<>();
    /**
     * Arguments of each proxied call in call order; tests index into them, for example [2] for the
     * item type and [3] for the continuation token.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private final List<BillingResult> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        helper = new IabHelper(app);
        // Every method a test triggers needs an entry in answers, because a missing one makes
        // answers.get return null and the call fail.
        helper.service = (IInAppBillingService) Proxy.newProxyInstance(IInAppBillingService.class.getClassLoader(),
                new Class<?>[] {IInAppBillingService.class}, (proxy, method, args) -> {
                    calls.add(args);
                    return answers.get(method.getName()).answer(args);
                });
        helper.setupDone = true;
    }

    /**
     * Owned-items reply with empty lists. A non-null token asks for another page and null ends
     * paging.
     */
    private static Bundle owned(String token) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        bundle.putString("INAPP_CONTINUATION_TOKEN", token);
        return bundle;
    }

    private static Bundle code(int response) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", response);
        return bundle;
    }

    private int inventoryError(boolean details, List<String> skus) {
        try {
            helper.queryInventory(details, skus);
        } catch (IabException e) {
            // Pulls the code out of a message such as "... (response: -1002:Bad ...)" to give
            // -1002, and returns 0 if the result is not a failure.
            return e.result.isFailure() ? Integer.parseInt(e.getMessage().replaceAll(".*response: (-?\\d+):.*", "$1")) : 0;
        }
        // Reached only when queryInventory succeeded where the test expected an error.
        throw new AssertionError("no error");
    }

    @Test
    public void responseStringsAndResultMessages() {
        assertEquals("0:OK", IabHelper.getResponseString(0));
        assertEquals("8:Item not owned", IabHelper.getResponseString(8));
        // Codes outside the known range map to "Unknown", and -1011 below the helper's range maps
        // to "Unknown IAB Helper Error".
        assertEquals("9:Unknown", IabHelper.getResponseString(9));
        assertEquals("-1:Unknown", IabHelper.getResponseString(-1));
        assertEquals("0:OK", IabHelper.getResponseString(-1000));
        assertEquals("-1003:Purchase signature verification failed", IabHelper.getResponseString(-1003));
        assertEquals("-1010:Invalid consumption attempt", IabHelper.getResponseString(-1010));
        assertEquals("-1011:Unknown IAB Helper Error", IabHelper.getResponseString(-1011));
        // A blank message is replaced by the response string alone; otherwise " (response:
        // code:name)" is appended.
        assertEquals("3:Billing Unavailable", new BillingResult(3, " ").message);
        assertEquals("Done (response: 0:OK)", new BillingResult(0, "Done").message);
        assertTrue(new BillingResult(-1001, null).isFailure());
    }

    @Test
    public void purchaseFlowReportsEachKindOfResult() throws Exception {
        // Collects one result per reported outcome, in order, for the list compared at the end.
        InventoryListener listener = (result, purchase) -> results.add(result);
        answers.put("getBuyIntent", args -> code(7));
        // A null activity is enough here because the failure, response 7, is reported before any
        // activity is used.
        helper.launchPurchaseFlow(null, "sku", "inapp", null, 42, listener, "payload");
        answers.put("getBuyIntent", args -> { throw new RemoteException(); });
        helper.launchPurchaseFlow(null, "sku", "inapp", null, 42, listener, "payload");
        // Subscriptions are off by default, so a "subs" purchase fails with -1009 and the mocked
        // getBuyIntent is not reached.
        helper.launchPurchaseFlow(null, "sku", "subs", null, 42, listener, "payload");

        answers.put("getBuyIntent", args -> {
            Bundle bundle = code(0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.launchPurchaseFlow(activity, "sku", "inapp", null, 42, listener, "payload");
        // A request code other than 42 is not handled: it returns false and reports nothing.
        assertFalse(helper.handleActivityResult(41, Activity.RESULT_OK, new Intent()));
        // Null data is still handled, returning true and reporting -1002.
        assertTrue(helper.handleActivityResult(42, Activity.RESULT_OK, null));
        helper.handleActivityResult(42, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        helper.handleActivityResult(42, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "not json").putExtra("INAPP_DATA_SIGNATURE", "sig"));
        // A long RESPONSE_CODE is accepted, and 4 is reported.
        helper.handleActivityResult(42, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 4L));
        helper.handleActivityResult(42, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        // A result code that is neither OK nor cancelled reports -1006.
        helper.handleActivityResult(42, 5, new Intent().putExtra("RESPONSE_CODE", 0));

        List<String> messages = new ArrayList<>();
        for (BillingResult result : results) {
            messages.add(result.message);
        }
        // Nine messages: one for each call above except the unmatched request code 41.
        assertEquals(List.of(
                "Unable to buy item (response: 7:Item Already Owned)",
                "Remote exception while starting purchase flow (response: -1001:Remote exception during initialization)",
                "Subscriptions are not available. (response: -1009:Subscriptions not available)",
                "Null data in IAB result (response: -1002:Bad response received)",
                "IAB returned null purchaseData or dataSignature (response: -1008:Unknown error)",
                "Failed to parse purchase data. (response: -1002:Bad response received)",
                "Problem purchashing item. (response: 4:Item unavailable)",
                "User canceled. (response: -1005:User cancelled)",
                "Unknown purchase response. (response: -1006:Unknown purchase response)"), messages);
    }

    @Test
    public void secondAsyncOperationIsRefusedUntilTheFirstEnds() {
        // A second flag while one is pending throws an exception naming both operations; after
        // endAsyncOperation, a new one is accepted.
        helper.flagAsyncOperation("first");
        try {
            helper.flagAsyncOperation("second");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("(second)") && e.getMessage().contains("(first)"));
        }
        helper.endAsyncOperation();
        helper.flagAsyncOperation("third");
    }

    @Test
    public void inventoryPagesOwnedItemsAndQueriesDetailsInChunksOfTwenty() throws Exception {
        // The first call has a null token and gets "page2"; the second is passed "page2" and gets
        // null, which stops paging.
        answers.put("getPurchases", args -> owned(args[3] == null ? "page2" : null));
        List<Integer> chunkSizes = new ArrayList<>();
        answers.put("getSkuDetails", args -> {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : ((Bundle) args[3]).getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + sku + "\"}");
            }
            chunkSizes.add(details.size());
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        });
        List<String> skus = new ArrayList<>();
        for (int i = 0; i < 45; i++) {
            skus.add("sku" + i);
        }
        // The repeated sku0 makes 46 entries with 45 unique, and the 20, 20, 5 split below shows
        // duplicates are dropped before chunking.
        skus.add("sku0");

        Inventory inventory = helper.queryInventory(true, skus);
        assertEquals("page2", calls.get(1)[3]);
        assertEquals(List.of(20, 20, 5), chunkSizes);
        // The owned lists are empty, so the 45 entries come from the detail answers, one per
        // unique sku.
        assertEquals(45, inventory.purchaseMap.size());

        helper.subscriptionsSupported = true;
        calls.clear();
        helper.queryInventory(false, null);
        // With subscriptions on, the third call (index 2), after the two inapp pages, queries type
        // "subs".
        assertEquals("subs", calls.get(2)[2]);
    }

    @Test
    public void inventoryErrorsCarryTheirCodes() {
        // A nonzero owned-items code is reported as is, a zero code with no lists as -1002, and a
        // RemoteException as -1001.
        answers.put("getPurchases", args -> code(6));
        assertEquals(6, inventoryError(false, null));
        answers.put("getPurchases", args -> code(0));
        assertEquals(-1002, inventoryError(false, null));
        answers.put("getPurchases", args -> { throw new RemoteException(); });
        assertEquals(-1001, inventoryError(false, null));

        answers.put("getPurchases", args -> owned(null));
        // The same mapping applies to the details query: its own code, -1002 for a missing
        // DETAILS_LIST, and -1002 for unparsable JSON.
        answers.put("getSkuDetails", args -> code(5));
        assertEquals(5, inventoryError(true, List.of("a")));
        answers.put("getSkuDetails", args -> code(0));
        assertEquals(-1002, inventoryError(true, List.of("a")));
        answers.put("getSkuDetails", args -> {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("DETAILS_LIST", new ArrayList<>(List.of("not json")));
            return bundle;
        });
        assertEquals(-1002, inventoryError(true, List.of("a")));
    }

    private BillingResult connect(Answer isBillingSupported) {
        answers.put("isBillingSupported", isBillingSupported);
        helper.setupDone = false;
        Binder binder = new Binder();
        // Attaching the proxy under the billing descriptor makes BillingServiceStub.asInterface
        // return it directly, so no parcels are involved.
        binder.attachInterface(helper.service, "com.android.vending.billing.IInAppBillingService");
        List<BillingResult> outcome = new ArrayList<>();
        // The connection reports exactly one setup result, collected here and returned.
        new BillingServiceConnection(helper, outcome::add).onServiceConnected(null, binder);
        return outcome.get(0);
    }

    private BillingResult connect(int inapp, int subs5, int subs3) {
        // args[0] is the API version and args[2] the type: inapp gets the first answer, and
        // subscriptions get subs5 at version 5 and subs3 otherwise.
        return connect(args -> "inapp".equals(args[2]) ? inapp : (int) args[0] == 5 ? subs5 : subs3);
    }

    @Test
    public void setupOutcomes() {
        // An inapp failure reports "Error checking" and leaves setup not done.
        assertEquals("Error checking (response: 3:Billing Unavailable)", connect(3, 0, 0).message);
        assertFalse(helper.setupDone);
        // Subscriptions count as supported if version 5 or version 3 answers 0. With 0, 3, 3 both
        // fail, yet setup still succeeds without subscriptions.
        assertTrue(connect(0, 0, 3).isSuccess());
        assertTrue(helper.subscriptionsSupported && helper.setupDone);
        assertTrue(connect(0, 3, 0).isSuccess());
        assertTrue(helper.subscriptionsSupported);
        assertTrue(connect(0, 3, 3).isSuccess());
        assertFalse(helper.subscriptionsSupported);
        // A RemoteException reports -1001 and leaves setup not done.
        assertEquals("RemoteException (response: -1001:Remote exception during initialization)",
                connect(args -> { throw new RemoteException(); }).message);
        assertFalse(helper.setupDone);
    }
}
