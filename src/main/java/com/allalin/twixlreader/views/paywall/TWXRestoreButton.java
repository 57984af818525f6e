/*
 * A restore-purchases button that sends Google Play purchase history to the app's restore API. A
 * click shows a progress message and connects a BillingClient. Once setup succeeds, it chains four
 * asynchronous steps: query in-app history, restore those purchases, query subscription history,
 * and restore those. Only the last restore's result reaches the caller: a null error gives
 * callback.complete("OK"), anything else an error alert. The origin argument only selects styling:
 * "paywall" gets a tinted label, any other value black bold text.
 */
package com.allalin.twixlreader.views.paywall;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXRestorePurchasesAPITask;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.views.base.TWXProgressHUD;

import java.util.ArrayList;
import java.util.List;

public class TWXRestoreButton extends AppCompatButton implements View.OnClickListener, PurchasesUpdatedListener {

    private TWXCallbackCompletion callback;
    public ArrayList <String> skuList;

    public TWXRestoreButton(Context context, String origin, TWXCallbackCompletion callback) {
        super(context);
        this.callback = callback;
        setOnClickListener(this);
        setHeight(TWXPixelKit.scaledPixel(TWXAppConstants.kButtonHeight, context));
        setBackgroundColor(Color.WHITE);
        setText(getContext().getString(R.string.restore_previous_purchases));
        // origin must not be null, because equals is called on it.
        if (origin.equals("paywall")) {
            setTextColor(TWXColorKit.parseColor("007AFF"));
        } else {
            setTextColor(Color.BLACK);
            setTypeface(null, TWXFontKit.boldBaseFontTypeFace());
        }
    }

    @Override
    public void onClick(View v) {
        TWXLogger.info("Start restoring purchases");
        // The progress message stays up until the subscription restore completes or a synchronous
        // exception is caught.
        TWXProgressHUD.showMessage(getContext().getString(R.string.restoring_previous_purchases), getContext());
        try {
            // final lets the nested listeners below use the client; the button itself is
            // registered as the client's purchases-updated listener.
            final BillingClient mBillingClient = BillingClient.newBuilder(getContext()).setListener(this).build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@BillingResponse int billingResponseCode) {
                    if (billingResponseCode == BillingResponse.OK) {
                        TWXLogger.info("Google In-app Billing is set up OK");
                        // SkuType.INAPP covers one-time products; subscriptions are queried
                        // separately further down.
                        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(@BillingResponse int responseCode, List<Purchase> purchasesList) {
                                // In-app history must succeed and be non-null for the chain to
                                // continue; any other result only ends the connection.
                                if (responseCode == BillingResponse.OK && purchasesList != null) {
                                    TWXRestorePurchasesAPITask.restorePurchases(purchasesList, getContext(), new TWXCallbackCompletion() {
                                        @Override
                                        public void complete(String errorMessage) {
                                            // The subscription query starts without checking the
                                            // errorMessage from the in-app restore, so an in-app
                                            // restore error is not reported.
                                            mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                                                @Override
                                                public void onPurchaseHistoryResponse(@BillingResponse int responseCode, List<Purchase> purchasesList) {
                                                    if (responseCode == BillingResponse.OK && purchasesList != null) {
                                                        TWXRestorePurchasesAPITask.restorePurchases(purchasesList, getContext(), new TWXCallbackCompletion() {
                                                            @Override
                                                            public void complete(String errorMessage) {
                                                                TWXProgressHUD.dismiss();
                                                                if (errorMessage == null) {
                                                                    callback.complete("OK");
                                                                } else {
                                                                    TWXAlerter.showError(errorMessage, getContext());
                                                                }
                                                            }
                                                        });
                                                    }
                                                    // Runs as soon as subscription history arrives,
                                                    // whether or not a restore was started, and does not
                                                    // wait for restorePurchases to complete.
                                                    if (mBillingClient != null) {
                                                        mBillingClient.endConnection();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    if (mBillingClient != null) {
                                        mBillingClient.endConnection();
                                    }
                                }
                            }
                        });
                    } else {
                        // The setup response code is logged as a number, and the connection is
                        // released.
                        TWXLogger.error("Google In-app Billing setup failed: " + billingResponseCode);
                        if (mBillingClient != null) {
                            mBillingClient.endConnection();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously while building the client or starting the
            // connection land here; failures inside the later callbacks happen after onClick has
            // returned.
            TWXProgressHUD.dismiss();
            TWXLogger.error(e);
            TWXAlerter.showError(e.getMessage(), getContext());
        }
    }

    /**
     * Required because this button is the BillingClient's PurchasesUpdatedListener; no purchase
     * flow starts here and the body does nothing.
     */
    @Override
    public void onPurchasesUpdated(@BillingResponse int i, @Nullable List<Purchase> list) {

    }

}
