// Stand-in for Google Play Billing 1.x (com.android.billingclient.api.SkuDetailsResponseListener): the listener the app
// implements, written from the app's calls; not the vendor's code.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList);
}
