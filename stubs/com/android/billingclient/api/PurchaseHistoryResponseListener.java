// Stand-in for Google Play Billing 1.x (com.android.billingclient.api.PurchaseHistoryResponseListener): the listener the app
// implements, written from the app's calls; not the vendor's code.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(@BillingClient.BillingResponse int responseCode, List<Purchase> purchasesList);
}
