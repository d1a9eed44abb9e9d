/*
 * Drives purchases and inventory queries against a bound in-app billing service (API version 3),
 * checking every returned purchase signature against a licence key built in the constructor. Every
 * public operation calls checkSetupDone first, so setupDone, service and the support flags must be
 * set before use. A purchase happens in two steps: launchPurchaseFlow marks an async operation,
 * fetches a buy intent, starts it and stores the request code, listener and item type.
 * handleActivityResult later matches that request code, clears the async mark, verifies the result
 * and reports through the stored listener. queryInventory runs synchronously, paging through owned
 * purchases and fetching SKU details in chunks.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public final class IabHelper
{
	// Result codes
	private static final int IABHELPER_OK = 0;
	/**
	 * Helper codes are negative, from -1001 down, so they never collide with the service's own
	 * non-negative response codes; getResponseString maps both ranges.
	 */
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int IABHELPER_UNKNOWN_ERROR = -1008;
	private static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	/**
	 * Key read from both service Bundles and result Intents; a missing value counts as success.
	 */
	private static final String IABHELPER_RESPONSE_CODE = "RESPONSE_CODE";

	// true if this object is set up and ready to use
	public boolean setupDone = false;

	public Context appContext;
	// Service connection object
	public ServiceConnection serviceConnection;
	/**
	 * Remote billing service; every call here passes API version 3 and the app's package name.
	 */
	IInAppBillingService service;

	// Item types
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	boolean inAppSupported = false;
	/**
	 * Only subscriptionsSupported is read in this class: it gates subscription purchases and
	 * subscription inventory queries.
	 */
	boolean subscriptionsSupported = false;

	boolean subscriptionUpdateSupported = false;

	// Is an async operation in progress?
	private boolean asyncInProgress = false;
	/**
	 * Name of the operation that holds the async flag, shown in the error when a second operation
	 * is started.
	 */
	private String asyncOperationName = "";

	// Request code that was passed to launchPurchaseFlow
	private int requestCode;
	/**
	 * Set by launchPurchaseFlow only after a buy intent is obtained, and read by
	 * handleActivityResult to deliver the purchase outcome.
	 */
	private InventoryListener listener;
	private String purchaseItemType;

	// Public key for in-app purchases
	private String licenseKey = null;


	/**
	 * Constructs an IabHelper object to help handle in-app purchases for your application.
	 * The returned object is not initialized yet.
	 * @param base A {@link Context} whose application context is kept.
	 */
	public IabHelper(Context base)
	{
		// The application context is kept rather than the passed context, so the helper does not
		// hold a reference to an Activity.
		appContext = base.getApplicationContext();
		// The three parts are concatenated in this fixed order; the result is the key that
		// Settings.verifyPurchase checks every purchase signature against.
		licenseKey = DeviceInfo.getKeyPart() + Settings.decodeString() + Constants.decodeString();
	}



	public final void launchPurchaseFlow(Activity act, String sku, String itemType, List oldSkus, int requestCode, InventoryListener listener, String extraData)
	{
		checkSetupDone("launchPurchaseFlow");
		// Throws if another async operation is running; every early exit below calls
		// endAsyncOperation so the flag is released.
		flagAsyncOperation("launchPurchaseFlow");

		// itemType must be non-null; a subscription request on a service without subscription
		// support goes to the listener with no purchase.
		if (itemType.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
			BillingResult r = new BillingResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
			endAsyncOperation();
			if (listener != null) {
				listener.onInventoryResult(r, null);
			}
			return;
		}

		try {
			// extraData is the last argument of getBuyIntent, which is the developer payload in
			// the version 3 billing API.
			Bundle buyIntentBundle = service.getBuyIntent(3, appContext.getPackageName(),
					sku, itemType, extraData);

			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != IABHELPER_OK) {
				endAsyncOperation();
				BillingResult result = new BillingResult(response, "Unable to buy item");
				if (listener != null) {
					listener.onInventoryResult(result, null);
				}
				return;
			}

			// The fields are stored before the intent starts so handleActivityResult can match the
			// returned request code; on this path the async flag stays set until that result
			// arrives.
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			this.requestCode = requestCode;
			this.listener = listener;
			this.purchaseItemType = itemType;
			// Passes an empty fill-in Intent and zero flag masks and extra flags.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			endAsyncOperation();
			BillingResult result = new BillingResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
			if (listener != null) {
				listener.onInventoryResult(result, null);
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			endAsyncOperation();
			BillingResult result = new BillingResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			if (listener != null) {
				listener.onInventoryResult(result, null);
				return;
			}
		}
	}


	public final boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false for any request code other than the one stored by launchPurchaseFlow, so
		// the caller can route the result elsewhere; every matched result returns true, failures
		// included, and failures go to the listener.
		if (requestCode != this.requestCode) {
			return false;
		}

		// Checked only after the request code matches, so unrelated activity results never throw
		// here.
		checkSetupDone("handleActivityResult");

		// end of async purchase operation that started on launchPurchaseFlow
		endAsyncOperation();

		if (data == null) {
			BillingResult result = new BillingResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
			if (listener != null) {
				listener.onInventoryResult(result, null);
			}
			return true;
		}

		Intent intent = data;
		// A missing response extra counts as OK, so success also requires both the purchase data
		// and the signature to be present.
		int responseCode = getResponseCodeFromIntent(intent);
		String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");

		// Both codes OK leads to parsing and verification; RESULT_OK with a non-zero response
		// passes that code through; RESULT_CANCELED becomes -1005; any other result code becomes
		// -1006.
		if (resultCode == Activity.RESULT_OK && responseCode == IABHELPER_OK) {
			if (purchaseData == null || dataSignature == null) {
				BillingResult result = new BillingResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
				if (listener != null) {
					listener.onInventoryResult(result, null);
				}
				return true;
			}

			Purchase purchase = null;
			try {
				// Parsing happens before verification, so a JSON failure is reported as a bad
				// response even when the signature would also fail.
				purchase = new Purchase(purchaseItemType, purchaseData, dataSignature);
				String sku = purchase.sku;

				// Verify signature
				if (!Settings.verifyPurchase(licenseKey, purchaseData, dataSignature)) {
					BillingResult result = new BillingResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + sku);
					if (listener != null) {
						// On a verification failure, the parsed purchase still goes to the
						// listener alongside the failure result.
						listener.onInventoryResult(result, purchase);
					}
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				BillingResult result = new BillingResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				if (listener != null) {
					listener.onInventoryResult(result, null);
				}
				return true;
			}
			if (listener != null) {
				listener.onInventoryResult(new BillingResult(IABHELPER_OK, "Success"), purchase);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// result code was OK, but in-app billing response was not OK.
			if (listener != null) {
				BillingResult result = new BillingResult(responseCode, "Problem purchashing item.");
				listener.onInventoryResult(result, null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			BillingResult result = new BillingResult(IABHELPER_USER_CANCELLED, "User canceled.");
			if (listener != null) {
				listener.onInventoryResult(result, null);
			}
		} else {
			BillingResult result = new BillingResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			if (listener != null) {
				listener.onInventoryResult(result, null);
			}
		}

		return true;
	}


	/**
	 * Runs in order: owned in-app items, their details, then owned subscriptions and their details
	 * when subscriptions are supported. The first non-OK code is thrown as an IabException
	 * carrying that code, and remote or JSON failures are wrapped with their cause.
	 */
	public final Inventory queryInventory(boolean querySkuDetails, List moreItemSkus) throws IabException
	{
		checkSetupDone("queryInventory");
		try {
			Inventory inv = new Inventory();
			int r = queryPurchases(inv, ITEM_TYPE_INAPP);
			if (r != IABHELPER_OK) {
				throw new IabException(r, "Error refreshing inventory (querying owned items).");
			}

			if (querySkuDetails) {
				// Fetches details for the owned SKUs of this type plus moreItemSkus.
				r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
				if (r != IABHELPER_OK) {
					throw new IabException(r, "Error refreshing inventory (querying prices of items).");
				}
			}

			// if subscriptions are supported, then also query for subscriptions
			if (subscriptionsSupported) {
				r = queryPurchases(inv, ITEM_TYPE_SUBS);
				if (r != IABHELPER_OK) {
					throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");
				}

				if (querySkuDetails) {
					r = querySkuDetails(ITEM_TYPE_SUBS, inv, moreItemSkus);
					if (r != IABHELPER_OK) {
						throw new IabException(r, "Error refreshing inventory (querying prices of subscriptions).");
					}
				}
			}

			return inv;
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
	}



	public static String getResponseString(int code)
	{
		// Each entry carries its code as a prefix, and its position equals the negated code minus
		// 1000; for example, -1003 gives index 3, "-1003:Purchase signature verification failed".
		final String[] iabHelperMessages = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt".split("/");
		final String[] billingHelperMessages = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
		String message;

		// Codes from -999 to -1, and values beyond either table, fall to the generic forms; for
		// example, 9 gives "9:Unknown" and -1011 gives "-1011:Unknown IAB Helper Error".
		if (code <= -1000) {
			int index = -code - 1000;
			if (index >= 0 && index < iabHelperMessages.length) {
				message = iabHelperMessages[index];
			} else {
				message = String.valueOf(code) + ":Unknown IAB Helper Error";
			}
		} else if (code >= 0 && code < billingHelperMessages.length){
			message = billingHelperMessages[code];
		} else {
			message = String.valueOf(code) + ":Unknown";
		}

		return message;
	}


	/**
	 * Throws an unchecked IllegalStateException instead of returning a result code, so a public
	 * operation called before setup fails with an exception.
	 */
	public final void checkSetupDone(String operation)
	{
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}


	private static int getResponseCodeFromBundle(Bundle bundle)
	{
		Object responseCode = bundle.get(IABHELPER_RESPONSE_CODE);
		if (responseCode == null) {
			// if response is NULL it means that everything went well
			return IABHELPER_OK;
		} else if (responseCode instanceof Integer) {
			return ((Integer)responseCode).intValue();
		} else if (responseCode instanceof Long) {
			// A Long code is narrowed to int; any type other than Integer or Long throws.
			return (int)((Long)responseCode).longValue();
		} else {
			throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
		}
	}


	private static int getResponseCodeFromIntent(Intent intent)
	{
		// Reads the same key from the intent's extras, with the same type rules as the Bundle
		// variant.
		Object responseCode = intent.getExtras().get(IABHELPER_RESPONSE_CODE);
		if (responseCode == null) {
			return IABHELPER_OK;
		} else if (responseCode instanceof Integer) {
			return ((Integer)responseCode).intValue();
		} else if (responseCode instanceof Long) {
			return (int)((Long)responseCode).longValue();
		} else {
			throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
		}
	}


	/**
	 * Only one async operation may run at a time; the flag is set here and cleared only by
	 * endAsyncOperation.
	 */
	public final void flagAsyncOperation(String operation)
	{
		if (asyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation(" + asyncOperationName + ") is in progress.");
		}
		asyncOperationName = operation;
		asyncInProgress = true;
	}


	final void endAsyncOperation()
	{
		asyncOperationName = "";
		asyncInProgress = false;
	}


	/**
	 * Pages through owned items of one type: it checks each response, walks its three parallel
	 * lists by index, and sends the continuation token with the next request until the service
	 * returns none.
	 */
	private int queryPurchases(Inventory inv, String item_type) throws JSONException, RemoteException
	{
		// Query purchases
		boolean verificationFailed = false;
		String continueToken = null;

		do {
			Bundle ownedItems = service.getPurchases(3, appContext.getPackageName(), item_type, continueToken);

			int response = getResponseCodeFromBundle(ownedItems);
			if (response != IABHELPER_OK) {
				return response;
			}
			// All three lists must be present; the loop below reads them by the same index, sized
			// by the purchase data list.
			if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				return IABHELPER_BAD_RESPONSE;
			}

			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				String sku = ownedSkus.get(i);
				// A purchase that fails verification is skipped but marks the whole query as
				// failed; paging continues, so valid purchases still reach the inventory and the
				// caller gets -1003.
				if (Settings.verifyPurchase(licenseKey, purchaseData, signature)) {
					// Verified purchases go into inv.skuDetailsMap, keyed by sku;
					// InventoryQueryHandler reads that map to decide premium status.
					Purchase purchase = new Purchase(item_type, purchaseData, signature);

					TextUtils.isEmpty(purchase.token);

					// Record ownership and token
					inv.skuDetailsMap.put(purchase.sku, purchase);
				} else {
					verificationFailed = true;
				}
			}

			// A null or empty continuation token ends the loop.
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));

		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : IABHELPER_OK;
	}


	/**
	 * Query details of the SKUs.
	 * @param itemType inapp or subscription
	 * @param inv query the details in this object and add data to it
	 */
	private int querySkuDetails(String itemType, Inventory inv, List moreSkus) throws RemoteException, JSONException
	{
		ArrayList<String> skuList = new ArrayList<>();
		// Starts from the SKUs already recorded as owned for this item type, so queryPurchases
		// must run first on the same inventory.
		skuList.addAll(inv.getOwnedSkus(itemType));

		// if it is specified, add additional SKUs that we want ot query
		if (moreSkus != null) {
			for (Iterator skuIterator = moreSkus.iterator(); skuIterator.hasNext(); ) {
				String sku = (String)skuIterator.next();
				// Skips duplicates, whether they repeat an owned SKU or an earlier extra one.
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}

		// An empty list counts as success, and no request is sent.
		if (skuList.size() == 0) {
			return IABHELPER_OK;
		}


		// Splits the list into requests of at most 20 SKUs: 45 SKUs give size 2 and remainder 5,
		// so the chunks cover indexes 0-19, 20-39 and 40-44.
		ArrayList<ArrayList> chunks = new ArrayList<>();
		int maxPartSize = 20;
		int size = skuList.size() / maxPartSize;
		int remainder = skuList.size() % maxPartSize;

		for (int i = 0; i < size; ++i) {
			ArrayList<String> chunk = new ArrayList<>();
			for (String sku : (skuList.subList(i * maxPartSize, i * maxPartSize + maxPartSize))) {
				chunk.add(sku);
			}
			chunks.add(chunk);
		}
		if (remainder != 0) {
			// the rest of the list
			ArrayList<String> chunk = new ArrayList<>();
			for (String sku : (skuList.subList(size * maxPartSize, size * maxPartSize + remainder))) {
				chunk.add(sku);
			}
			chunks.add(chunk);
		}


		for (ArrayList chunk : chunks) {
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", chunk);
			Bundle skuDetails = service.getSkuDetails(3, appContext.getPackageName(), itemType, querySkus);

			// A response without DETAILS_LIST returns its non-OK code, or -1002 when its code says
			// OK; chunks already processed keep their details in the inventory.
			if (!skuDetails.containsKey("DETAILS_LIST")) {
				int response = getResponseCodeFromBundle(skuDetails);
				if (response != IABHELPER_OK) {
					return response;
				} else {
					return IABHELPER_BAD_RESPONSE;
				}
			}


			ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");

			for (String datum : details) {
				SkuDetails d = new SkuDetails(itemType, datum);
				// Details go into inv.purchaseMap, keyed by productId.
				inv.purchaseMap.put(d.productId, d);
			}
		}


		return IABHELPER_OK;
	}


}
