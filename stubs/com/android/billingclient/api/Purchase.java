// Stand-in for Google Play Billing 1.x (com.android.billingclient.api.Purchase): a small working
// replacement of the members this app calls, written from the app's calls; not the vendor's code.
// Built from the store's JSON for one purchase ("productId", "purchaseTime"); the JSON is the receipt.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String originalJson;
    private final JSONObject parsedJson;

    /**
     * Takes only the JSON; the library's constructor also takes the purchase signature.
     */
    public Purchase(String jsonPurchaseInfo) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public long getPurchaseTime() {
        return parsedJson.optLong("purchaseTime");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
