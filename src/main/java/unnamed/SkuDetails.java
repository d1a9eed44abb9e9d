/*
 * Parses an item's JSON description, keeping the raw text for toString and the productId field.
 * optString makes productId empty when the field is absent.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    final String productId;
    private final String json;

    public SkuDetails(String receiptType, String json) throws JSONException {
        this.json = json;
        // Malformed JSON makes the constructor throw JSONException, so no instance is produced
        // from it.
        JSONObject object = new JSONObject(this.json);
        productId = object.optString("productId");
        object.optString("type");
        object.optString("price");
        object.optLong("price_amount_micros");
        object.optString("price_currency_code");
        object.optString("title");
        object.optString("description");
    }

    @Override
    public final String toString() {
        return "SkuDetails:" + json;
    }
}
