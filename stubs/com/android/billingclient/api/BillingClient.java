// Stand-in for Google Play Billing 1.x (com.android.billingclient.api.BillingClient): a small working
// replacement of the members this app calls, written from the app's calls; not the vendor's code.
// There is no Play Store here, so it answers as a store where nothing was paid: setup finishes OK,
// SKU-details and purchase-history queries answer OK with only what a test's own call put there
// (empty otherwise), and a purchase flow ends USER_CANCELED unless a test's own call set the purchase
// that the flow reports. Every callback is posted on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final List<SkuDetails> testSkuDetails = new ArrayList<>();
    private static final Map<String, List<Purchase>> testPurchaseHistory = new HashMap<>();
    private static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    // Test hook: the SKU details the store knows. A query answers those of its type whose SKU it asked for.
    public static synchronized void setTestSkuDetails(List<SkuDetails> skuDetails) {
        testSkuDetails.clear();
        if (skuDetails != null) {
            testSkuDetails.addAll(skuDetails);
        }
    }

    // Test hook: the purchases that a purchase-history query of skuType answers.
    public static synchronized void setTestPurchaseHistory(String skuType, List<Purchase> purchases) {
        testPurchaseHistory.remove(skuType);
        if (purchases != null) {
            testPurchaseHistory.put(skuType, new ArrayList<>(purchases));
        }
    }

    // Test hook: purchases that a purchase flow reports (OK) when it is launched for their SKU.
    public static synchronized void setTestPurchases(List<Purchase> purchases) {
        testPurchases.clear();
        if (purchases != null) {
            testPurchases.addAll(purchases);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        // No service connection to close.
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> result = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails skuDetails : testSkuDetails) {
                if (skuDetails.getType().equals(params.getSkuType()) && params.getSkusList().contains(skuDetails.getSku())) {
                    result.add(skuDetails);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, result);
            }
        });
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener responseListener) {
        final List<Purchase> result = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (testPurchaseHistory.containsKey(skuType)) {
                result.addAll(testPurchaseHistory.get(skuType));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onPurchaseHistoryResponse(BillingResponse.OK, result);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> result = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : testPurchases) {
                if (purchase.getSku().equals(params.getSku())) {
                    result.add(purchase);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result.isEmpty()) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    listener.onPurchasesUpdated(BillingResponse.OK, result);
                }
            }
        });
        return BillingResponse.OK;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
