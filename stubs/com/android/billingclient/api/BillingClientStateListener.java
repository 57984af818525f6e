// Stand-in for Google Play Billing 1.x (com.android.billingclient.api.BillingClientStateListener): the listener the app
// implements, written from the app's calls; not the vendor's code.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}
