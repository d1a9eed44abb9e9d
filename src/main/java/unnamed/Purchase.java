package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its item type and the fields read from its JSON.
 */
public final class Purchase {
    final String itemType;
    final String sku;
    final String payload;
    final String token;
    final String json;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.json = jsonPurchaseInfo;
        JSONObject object = new JSONObject(jsonPurchaseInfo);
        sku = object.optString("productId");
        payload = object.optString("developerPayload");
        token = object.optString("purchaseToken");
    }
}
