/*
 * Shows a paywall listing what the user can buy or subscribe to for a collection, a content item
 * or a whole project, and returns a message to the screen that opened it. onCreate reads the
 * intent extras and calls one of three loaders, which read Realm data into the shared
 * purchaseOptions and skuList fields. When purchases are simulated the screen is drawn at once.
 * Otherwise Google Play is asked for in-app details and then for subscription details; both merge
 * prices into the options and mark unknown SKUs unavailable, and only then does
 * loadPurchaseOptions build the views on the main thread. Tapping a row starts a billing flow, and
 * onPurchasesUpdated marks content free, registers the purchase and finishes with the resulting
 * message.
 */
package com.allalin.twixlreader.controllers.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXPurchaseAPITask;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDebugKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXInAppPurchasesKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXDuration;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.form.TWXFormDescriptionLabel;
import com.allalin.twixlreader.views.form.TWXFormHeader;
import com.allalin.twixlreader.views.paywall.TWXEntitlementsButton;
import com.allalin.twixlreader.views.paywall.TWXPrivacyPolicyButton;
import com.allalin.twixlreader.views.paywall.TWXPurchaseOption;
import com.allalin.twixlreader.views.paywall.TWXRestoreButton;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import needle.Needle;

/**
 * Every BillingClient built here, for the product queries as well as the purchase flow, uses this
 * activity as its listener, so any purchase update reaches onPurchasesUpdated.
 */
public class TWXPaywallActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Rows shown on screen. Each loader replaces the whole list, and the SKU detail callbacks
     * later change price and available in place. A row's tag holds its index in this list, so the
     * order must not change once rows are drawn.
     */
    private ArrayList<TWXPurchaseOption> purchaseOptions = new ArrayList<>();
    private RelativeLayout root;
    /**
     * onCreate calls equals on this extra, so it must be present. "collection" and "project" pick
     * their loaders, and any other value is treated as a content item. loadPurchaseOptions checks
     * for "project" to decide whether to show the no-content notice.
     */
    private String type;
    /**
     * Set directly for the "project" type, or taken from the collection's project by the configure
     * methods. It is used for the action bar, the entitlements button and the privacy policy
     * lookup.
     */
    private String projectId;
    /**
     * Copied onto buy options, and onto subscription options on the content-item path, so that
     * onPurchasesUpdated can pass it to markAsFree.
     */
    private String collectionOrContentItemID;
    private boolean allowClose;
    /**
     * When true, the entitlements and restore sections are hidden. If there are also no options,
     * the privacy button is hidden too.
     */
    private boolean neverShowLoginButton;
    /**
     * Product identifiers of all options, in list order. It is sent to both the INAPP and SUBS
     * queries and is handed to the restore button.
     */
    private ArrayList<String> skuList;
    private TWXPrivacyPolicyButton privacyPolicyButton;
    private TWXRestoreButton restoreButton;
    private TWXEntitlementsButton entitlementsButton;
    /**
     * Stands in for this inside the anonymous Runnable, listener and callback classes, where this
     * would mean the inner object.
     */
    private TWXPaywallActivity activity;

    /**
     * Only the client from the most recent row tap. The query clients are local, and
     * onPurchasesUpdated ends only this one.
     */
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        root = new RelativeLayout(this);
        setContentView(root);

        type = getIntent().getStringExtra("type");
        String id = getIntent().getStringExtra("id");
        String title = getIntent().getStringExtra("title");
        allowClose = getIntent().getBooleanExtra("allowClose", false);
        neverShowLoginButton = getIntent().getBooleanExtra("neverShowLoginButton", false);
        getIntent().getBooleanExtra("neverShowRestoreButton", false);
        setBarTitle(title);

        // A loader is chosen from the type extra. For a content item, the extra "collectionId"
        // supplies the collection used to find the project.
        if (type.equals("collection")) {
            configureWithCollection(id);
        } else if (type.equals("project")) {
            projectId = id;
            loadPurchaseOptionsForProject();
        } else {
            String preferredCollection = getIntent().getStringExtra("collectionId");
            configureWithContentItem(id, preferredCollection);
        }
        // This must run after the branch above, because the collection and content-item paths set
        // projectId only inside their configure methods. A null or empty id configures the bar
        // without a project.
        configureWithProjectId(projectId, true);
    }

    /**
     * Resolves projectId through a short-lived Realm that is closed before the loader opens its
     * own. The collection must exist, because getProjectId is called on it without a null check.
     */
    public void configureWithCollection(String collectionId) {
        this.collectionOrContentItemID = collectionId;
        Realm realm = Realm.getDefaultInstance();
        TWXCollection _collection = TWXContentRepository.collectionById(collectionId, this, realm);
        this.projectId = _collection.getProjectId();
        TWXContentRepository.closeRealm(realm);
        loadPurchaseOptionsForCollection(collectionId);
    }

    /**
     * The project comes from the collection whose id is passed in, not from the content item
     * itself. That collection must exist.
     */
    public void configureWithContentItem(String contentItemId, String contentItemCollectionId) {
        this.collectionOrContentItemID = contentItemId;
        Realm realm = Realm.getDefaultInstance();
        TWXCollection _collection = TWXContentRepository.collectionById(contentItemCollectionId, this, realm);
        this.projectId = _collection.getProjectId();
        TWXContentRepository.closeRealm(realm);
        loadPurchaseOptionsForContentItem(contentItemId);
    }

    /**
     * On tablets the window becomes a centered box. Its height is 95% of the screen width in
     * portrait or of the screen height in landscape, and its width is 0.905 of that height. For
     * example, a portrait screen 1600 wide gives height (int)1520.0 = 1520 and width (int)1375.6 =
     * 1375.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (getResources().getBoolean(R.bool.isTablet)) {
            View view = getWindow().getDecorView();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            lp.gravity = Gravity.CENTER;
            if (TWXDeviceKit.isPortrait(this)) {
                lp.height = (int) (TWXDeviceKit.getScreenWidth(this) * 0.95);
            } else {
                lp.height = (int) (TWXDeviceKit.getScreenHeight(this) * 0.95);
            }
            lp.width = (int) (lp.height * 0.905);
            getWindowManager().updateViewLayout(view, lp);
        }
    }

    /**
     * Builds the paywall in code, in this order: buy header and rows, then subscription header and
     * rows or a no-content notice, then the entitlements button, the restore button and the
     * privacy policy button. The work is wrapped in a Runnable so it can be called from billing
     * callbacks as well as from a loader.
     */
    private void loadPurchaseOptions() {
        Runnable tasks = new Runnable() {
            @Override
            public void run() {
                // TODO use XML
                ScrollView scrollView = new ScrollView(activity);
                RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // The scroll view and the container share one background, so the spacer views
                // added below show as gaps in the same color.
                scrollView.setBackgroundColor(TWXColorKit.parseColor("#ECECEC"));
                root.addView(scrollView, scrollViewParams);

                LinearLayout container = new LinearLayout(activity);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setBackgroundColor(TWXColorKit.parseColor("#ECECEC"));
                RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                scrollView.addView(container, containerParams);

                // This first pass only decides which headers are needed. Options whose available
                // is false are skipped here and again when rows are drawn. Any type other than
                // "buy" counts as a subscription.
                if (purchaseOptions.size() > 0) {
                    boolean buy = false;
                    boolean subscribe = false;
                    for (int i = 0; i < purchaseOptions.size(); i++) {
                        if (purchaseOptions.get(i).available) {
                            if (purchaseOptions.get(i).type.equals("buy")) {
                                buy = true;
                            } else {
                                subscribe =true;
                            }
                        }
                    }

                    if (buy) {
                        View separatorView = new View(activity);
                        // Spacer views carry no content; their height comes from the scaled size
                        // given to TWXPixelKit.
                        RelativeLayout.LayoutParams separatorViewParams = TWXPixelKit.layoutWithScaledSize(110, 15, activity);
                        separatorView.setLayoutParams(separatorViewParams);
                        container.addView(separatorView);

                        TWXFormHeader header = new TWXFormHeader(activity, R.string.paywall_buy);
                        container.addView(header);

                        // The index i passed down is the position in the full list, not among the
                        // drawn rows, because the row's click handler uses it to look up
                        // purchaseOptions. For example, with a subscription at 0 and a buy option
                        // at 1, the buy row is tagged "Option1".
                        for (int i = 0; i < purchaseOptions.size(); i++) {
                            if (purchaseOptions.get(i).available && purchaseOptions.get(i).type.equals("buy")) {
                                drawPurchaseRow(purchaseOptions.get(i), i, container);
                            }
                        }
                    }

                    if (subscribe) {
                        View separatorView = new View(activity);
                        RelativeLayout.LayoutParams separatorViewParams = TWXPixelKit.layoutWithScaledSize(110, 15, activity);
                        separatorView.setLayoutParams(separatorViewParams);
                        container.addView(separatorView);

                        TWXFormHeader header = new TWXFormHeader(activity, R.string.paywall_subscribe);
                        container.addView(header);

                        for (int i = 0; i < purchaseOptions.size(); i++) {
                            if (purchaseOptions.get(i).available && !purchaseOptions.get(i).type.equals("buy")) {
                                drawPurchaseRow(purchaseOptions.get(i), i, container);
                            }
                        }
                    } else if(type.equals("project")) {
                        // TODO use XML
                        TWXFormDescriptionLabel paywallRestoreButton = new TWXFormDescriptionLabel(activity, R.string.error_no_content_available);
                        container.addView(paywallRestoreButton);
                    }
                }

                // The project may be null here, which is checked. Its strings are read before the
                // Realm is closed on the next lines.
                Realm realm = Realm.getDefaultInstance();
                TWXProject project = TWXContentRepository.projectById(projectId, activity, realm);
                if (!neverShowLoginButton && project != null && project.supportsEntitlements()) {
                    View separatorView = new View(activity);
                    RelativeLayout.LayoutParams separatorViewParams = TWXPixelKit.layoutWithScaledSize(100, 15, activity);
                    separatorView.setLayoutParams(separatorViewParams);
                    container.addView(separatorView);

                    RelativeLayout.LayoutParams entitleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    entitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                    String label;
                    String info;
                    // Which texts are shown depends on whether an entitlement token is stored:
                    // with none, the login title and description are used; with one, the logout
                    // texts are used.
                    if (TextUtils.isEmpty(project.getEntitlementToken())) {
                        label = project.getEntitlementsLoginTitle();
                        info = project.getEntitlementsLoginDescription();
                    } else {
                        label = project.getEntitlementsLogoutTitle();
                        info = project.getEntitlementsLogoutDescription();
                    }

                    entitlementsButton = new TWXEntitlementsButton(activity, label);
                    // The button is configured with the project id, not with a collection id.
                    entitlementsButton.configureWithCollection(projectId);
                    container.addView(entitlementsButton, entitleLayoutParams);

                    // The description label is added only when the info text is neither null nor
                    // empty.
                    if (info != null && !info.equals("")) {
                        TWXFormDescriptionLabel entitlementsDescription = new TWXFormDescriptionLabel(activity, info);
                        container.addView(entitlementsDescription);
                    }
                }

                TWXContentRepository.closeRealm(realm);

                // The restore section is shown only when the build type does not equal the debug
                // in-app-purchases constant (compared ignoring case), the login button is not
                // suppressed, and at least one option exists.
                if (!TWXReaderSettings.appBuildType(activity).equalsIgnoreCase(TWXInAppPurchasesKit.kDebugInAppPurchases)
                        && !neverShowLoginButton && purchaseOptions.size() > 0) {
                    View separatorView = new View(activity);
                    RelativeLayout.LayoutParams separatorViewParams = TWXPixelKit.layoutWithScaledSize(100, 15, activity);
                    separatorView.setLayoutParams(separatorViewParams);
                    container.addView(separatorView);

                    RelativeLayout.LayoutParams restoreLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    restoreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    restoreButton = new TWXRestoreButton(activity, "paywall", new TWXCallbackCompletion() {
                        @Override
                        public void complete(String message) {
                            // The completion ignores the message it receives and always finishes
                            // with "OK".
                            finishWithMessage("OK");
                        }
                    });

                    // The same list object is shared with the button, not a copy.
                    restoreButton.skuList = skuList;
                    container.addView(restoreButton, restoreLayoutParams);

                    TWXFormDescriptionLabel paywallRestoreButton = new TWXFormDescriptionLabel(activity, R.string.paywall_restore);
                    container.addView(paywallRestoreButton);

                    // Phones get an extra, taller spacer below the restore text; tablets do not.
                    if (!getResources().getBoolean(R.bool.isTablet)) {
                        View separatorView2 = new View(activity);
                        RelativeLayout.LayoutParams separatorViewParams2 = TWXPixelKit.layoutWithScaledSize(100, 50, activity);
                        separatorView2.setLayoutParams(separatorViewParams2);
                        container.addView(separatorView2);
                    }
                }

                // A fresh Realm is needed because the earlier one was closed. Unlike the
                // entitlements branch, the project is used without a null check, so it must exist
                // here. Its strings are read before closing because a Realm object cannot be read
                // once its Realm is closed.
                if (purchaseOptions.size() > 0 || !neverShowLoginButton) {
                    realm = Realm.getDefaultInstance();
                    project = TWXContentRepository.projectById(projectId, activity, realm);
                    String privacyPolicyURL = project.getPrivacyPolicyUrl();
                    String privacyPolicyButtonTitle = project.getPrivacyPolicyButtonTitle();

                    TWXContentRepository.closeRealm(realm);
                    View separatorView2 = new View(activity);
                    RelativeLayout.LayoutParams separatorViewParams2 = TWXPixelKit.layoutWithScaledSize(100, 15, activity);
                    separatorView2.setLayoutParams(separatorViewParams2);
                    container.addView(separatorView2);

                    RelativeLayout.LayoutParams privacyPolicyLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    privacyPolicyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    privacyPolicyButton = new TWXPrivacyPolicyButton(activity, privacyPolicyButtonTitle, privacyPolicyURL, projectId, activity);
                    container.addView(privacyPolicyButton, privacyPolicyLayoutParams);
                }
            }
        };
        // Views must be created on the UI thread, and this method is also reached from billing
        // callbacks, so the work is handed to Needle's main-thread executor.
        Needle.onMainThread().execute(tasks);
    }


    /**
     * Inflates one row and fills it with a title, optional info text, a price badge and a bottom
     * border. The tag "Option" + i ties the row back to its entry in purchaseOptions.
     */
    private void drawPurchaseRow(final TWXPurchaseOption purchaseOption, int i, LinearLayout container) {
        RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.purchase_rowlayout, null);

        relativeLayout.setTag("Option" + i);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the tag back into an index; for example "Option3" becomes 3. The handler
                // reads the current list entry at that index rather than the purchaseOption passed
                // to drawPurchaseRow.
                int position = Integer.parseInt(v.getTag().toString().replace("Option", ""));
                final TWXPurchaseOption purchaseOption = purchaseOptions.get(position);
                final String sku = purchaseOption.productIdentifier;

                // In simulation only buy options are recorded through
                // purchaseProductWithIdentifier; subscriptions just show the message. Both cases
                // finish with "OK" from the alert's callback.
                if (TWXInAppPurchasesKit.shouldSimulateInAppPurchases(activity)) {
                    TWXLogger.info("Simulating purchase: " + sku);
                    if (purchaseOption.type.equalsIgnoreCase("buy")) {
                        TWXInAppPurchasesKit.purchaseProductWithIdentifier(sku, activity);
                    }
                    TWXAlerter.showMessage(purchaseOption.productName, R.string.paywall_test_purchase_message, activity, new TWXCallback() {
                        @Override
                        public void callback() {
                            finishWithMessage("OK");
                        }
                    });
                } else if (purchaseOption.available) {
                    // Each tap builds a new client and keeps it in the field so onPurchasesUpdated
                    // can end it. Options typed "buy" launch an INAPP flow and all others a SUBS
                    // flow. If setup fails, the failure is logged and the connection ended, and
                    // the user is shown nothing.
                    TWXLogger.info("Purchasing: " + sku);
                    // the purchase result is handled in onPurchasesUpdated
                    billingClient = BillingClient.newBuilder(getApplicationContext()).setListener(activity).build();
                    billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode) {
                            if (responseCode == BillingClient.BillingResponse.OK) {
                                TWXLogger.info("Google In-app Billing is set up OK");
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSku(sku)
                                        .setType(purchaseOption.type.equals("buy")
                                                ? BillingClient.SkuType.INAPP
                                                : BillingClient.SkuType.SUBS)
                                        .build();
                                billingClient.launchBillingFlow(activity, flowParams);

                            } else {
                                TWXLogger.error("Google In-app Billing setup failed: " + responseCode);
                                if (billingClient != null) {
                                    billingClient.endConnection();
                                }
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            // Try to restart the connection on the next request to
                            // Google Play by calling the startConnection() method.
                        }
                    });
                } else {
                    // A tap on a row whose option is unavailable is only logged.
                    TWXLogger.error("Purchase option not available: " + purchaseOption);
                }
            }
        });

        // The title and info are placed left of the price view, which gets the id i + 11. For
        // example, row 2 uses id 13. RelativeLayout resolves these rules by id within the parent,
        // so the price may be added after them.
        RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        TWXPixelKit.setScaledMargins(paramsTitle, 15, 5, 5, 0, activity);
        paramsTitle.addRule(RelativeLayout.LEFT_OF, i + 11);
        paramsTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        TextView title = new TextView(activity);
        // An empty purchaseTitle falls back to productName. purchaseTitle must not be null, since
        // equals is called on it.
        if (purchaseOption.purchaseTitle.equals("")) {
            title.setText(purchaseOption.productName);
        } else {
            title.setText(purchaseOption.purchaseTitle);
        }
        title.setTypeface(null, TWXFontKit.boldBaseFontTypeFace());
        title.setTextColor(Color.BLACK);
        // The child views are not clickable, so taps on them fall through to the row's click
        // listener.
        title.setClickable(false);
        relativeLayout.addView(title, paramsTitle);

        if (purchaseOption.purchaseInfo != null && !purchaseOption.purchaseInfo.equals("")) {
            TextView info = new TextView(activity);
            RelativeLayout.LayoutParams paramsInfo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Both texts align to the parent's left; the info's larger top margin places it below
            // the title.
            TWXPixelKit.setScaledMargins(paramsInfo, 15, 25, 5, 10, activity);
            paramsInfo.addRule(RelativeLayout.LEFT_OF, i + 11);
            paramsInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            info.setText(purchaseOption.purchaseInfo);
            info.setClickable(false);
            relativeLayout.addView(info, paramsInfo);
        }

        TextView price = new TextView(activity);
        price.setId(i + 11);
        RelativeLayout.LayoutParams priceInfo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        TWXPixelKit.setScaledMargins(priceInfo, 0, 5, 5, 15, activity);
        TWXPixelKit.setScaledPadding(price, 5, 5, 5, 5, activity);
        priceInfo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The price comes either from Google Play SKU details or from the loaders and the debug
        // test option.
        price.setText(purchaseOption.price);
        price.setTextColor(TWXColorKit.parseColor("007AFF"));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.TRANSPARENT);
        // The GradientDrawable corner radius and stroke width are raw pixel values, not scaled
        // like the margins.
        gd.setCornerRadius(5);
        gd.setStroke(2, TWXColorKit.parseColor("007AFF"));
        price.setBackgroundDrawable(gd);
        price.setClickable(false);
        relativeLayout.addView(price, priceInfo);

        View borderBottomView = new View(activity);
        borderBottomView.setBackgroundColor(TWXColorKit.parseColor("#ECECEC"));
        RelativeLayout.LayoutParams borderBottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                TWXPixelKit.scaledPixel(1, activity));
        borderBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        borderBottomView.setLayoutParams(borderBottomParams);
        relativeLayout.addView(borderBottomView);

        container.addView(relativeLayout);
    }

    /**
     * Offers every duration of the project as a subscription, with a null collection id. Reviewer
     * apps keep options even when they are unavailable; other app types keep only available ones.
     */
    private void loadPurchaseOptionsForProject() {
        // This local list shadows the field and is only published at the assignment below, after
        // the Realm is closed.
        ArrayList<TWXPurchaseOption> purchaseOptions = new ArrayList<>();
        // Standalone paywall: offer the project's durations as subscriptions
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TWXDuration> durations = TWXContentRepository.allDurationsForProjectId(projectId, activity, realm);
        if (durations != null && durations.size() > 0) {
            for (int i = 0; i < durations.size(); i++) {
                TWXDuration duration = durations.get(i);
                TWXPurchaseOption option = TWXPurchaseOption.optionWithDuration(
                        duration.getTitle(),
                        duration.getProductIdentifier(),
                        null,
                        duration.getSummary());
                if (TWXReaderSettings.appType(activity) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer || option.available) {
                    option.type = "subscribe";
                    purchaseOptions.add(option);
                }
            }
        }
        TWXContentRepository.closeRealm(realm);

        this.purchaseOptions = purchaseOptions;

        skuList = new ArrayList<>();
        for (int i = 0; i < purchaseOptions.size(); i++) {
            skuList.add(purchaseOptions.get(i).productIdentifier);
        }

        // Simulation draws at once with whatever prices the options already hold. Otherwise
        // requestProducts starts the query chain, which ends in loadPurchaseOptions.
        if (TWXInAppPurchasesKit.shouldSimulateInAppPurchases(this)) {
            loadPurchaseOptions();
        } else {
            requestProducts();
        }
    }

    /**
     * Adds a buy option for the collection unless it is already purchased. Subscriptions are added
     * only when the collection is the most recent one or the project's subscription type is
     * "all_access"; for example, an older collection in a project of another type gets only the
     * buy option. The collection must exist.
     */
    private void loadPurchaseOptionsForCollection(String collectionId) {
            ArrayList<TWXPurchaseOption> purchaseOptions = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        TWXCollection _collection = TWXContentRepository.collectionById(collectionId, this, realm);

        if (!_collection.isPurchased(this)) {
            TWXPurchaseOption option = TWXPurchaseOption.optionWithCollection(_collection.getTitle(),
                    _collection.getProductIdentifier(),
                    _collection.getId(),
                    _collection.getPurchaseTitle(),
                    _collection.getPurchaseInfo());
            if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer || option.available) {
                option.type = "buy";
                // Lets onPurchasesUpdated mark this collection free when the purchase comes back.
                option.collectionOrContentItemID = this.collectionOrContentItemID;
                purchaseOptions.add(option);
            }

        }
        if (_collection.isMostRecent() || _collection.getProject().getSubscriptionType().equals("all_access")) {
            // The durations are loaded through a second Realm while this one is still open, and
            // each is tagged with the collection id.
            ArrayList<TWXPurchaseOption> durations = loadDurationsForCollection(_collection.getId(), _collection.getProjectId());
            for (int i = 0; i < durations.size(); i++) {
                TWXPurchaseOption option = durations.get(i);
                if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer || option.available) {
                    option.type = "subscribe";
                    purchaseOptions.add(option);
                }
            }
        }
        TWXContentRepository.closeRealm(realm);

        // Debug mode appends a test buy option that is always available with price "0.00". It also
        // goes into skuList, so in a real billing run requestProducts marks it unavailable if Play
        // returns no details for it.
        if (TWXDebugKit.isDebugMode()) {
            TWXPurchaseOption option = new TWXPurchaseOption();
            option.productName = "Test Purchase";
            option.productIdentifier = TWXAppConstants.kTestInAppPurchaseSku;
            option.collectionId = collectionId;
            option.available = true;
            option.price = "0.00";
            option.type = "buy";
            option.purchaseTitle = "Test Purchase";
            option.purchaseInfo = "Only in Debug Mode. Lorem ipsum dolor sit amet, consectetur adipiscing elit. Proin in magna orci. Nulla mattis orci eu mollis ornare. Sed hendrerit tellus nec eros cursus, ac ornare leo imperdiet. Nullam tincidunt felis metus, vitae accumsan ex volutpat mollis. Nulla porttitor urna arcu, eget auctor eros lobortis ut. Nullam cursus diam felis, vel mattis sapien congue convallis. Suspendisse potenti. Lorem ipsum dolor sit amet, consectetur adipiscing elit. Proin in magna orci. Nulla mattis orci eu mollis ornare. Sed hendrerit tellus nec eros cursus, ac ornare leo imperdiet. Nullam tincidunt felis metus, vitae accumsan ex volutpat mollis. Nulla porttitor urna arcu, eget auctor eros lobortis ut. Nullam cursus diam felis, vel mattis sapien congue convallis. Suspendisse potenti. Lorem ipsum dolor sit amet, consectetur adipiscing elit. Proin in magna orci. Nulla mattis orci eu mollis ornare. Sed hendrerit tellus nec eros cursus, ac ornare leo imperdiet. Nullam tincidunt felis metus, vitae accumsan ex volutpat mollis. Nulla porttitor urna arcu, eget auctor eros lobortis ut. Nullam cursus diam felis, vel mattis sapien congue convallis. Suspendisse potenti. Lorem ipsum dolor sit amet, consectetur adipiscing elit. Proin in magna orci. Nulla mattis orci eu mollis ornare. Sed hendrerit tellus nec eros cursus, ac ornare leo imperdiet. Nullam tincidunt felis metus, vitae accumsan ex volutpat mollis. Nulla porttitor urna arcu, eget auctor eros lobortis ut. Nullam cursus diam felis, vel mattis sapien congue convallis. Suspendisse potenti.";
            purchaseOptions.add(option);
        }

        this.purchaseOptions = purchaseOptions;

        skuList = new ArrayList<>();
        for (int i = 0; i < purchaseOptions.size(); i++) {
            skuList.add(purchaseOptions.get(i).productIdentifier);
        }

        if (TWXInAppPurchasesKit.shouldSimulateInAppPurchases(this)) {
            loadPurchaseOptions();
        } else {
            requestProducts();
        }
    }

    /**
     * Works like the collection loader but for a single content item. Its subscriptions come from
     * the item's collection and project, and both buy and subscription options carry the item's id
     * for markAsFree.
     */
    private void loadPurchaseOptionsForContentItem(String contentItemId) {
        ArrayList<TWXPurchaseOption> purchaseOptions = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem _contentItem = TWXContentRepository.contentItemById(contentItemId, this, realm);

        if (!_contentItem.isPurchased(this)) {
            TWXPurchaseOption option = TWXPurchaseOption.optionWithContentItem(_contentItem.getTitle(),
                    _contentItem.getProductIdentifier(),
                    _contentItem.getCollectionId(),
                    _contentItem.getPurchaseTitle(),
                    _contentItem.getPurchaseInfo());
            if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer|| option.available) {
                option.type = "buy";
                option.collectionOrContentItemID = this.collectionOrContentItemID;
                purchaseOptions.add(option);
            }
        }
        if (_contentItem.isMostRecent() || _contentItem.getProject().getSubscriptionType().equals("all_access")) {
            ArrayList<TWXPurchaseOption> durations = loadDurationsForCollection(_contentItem.getCollection().getId(),
                    _contentItem.getProjectId());

            if (durations!=null){
                for (int i = 0; i < durations.size(); i++) {
                    TWXPurchaseOption option = durations.get(i);
                    if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer|| option.available) {
                        option.type = "subscribe";
                        option.collectionOrContentItemID = this.collectionOrContentItemID;
                        purchaseOptions.add(option);
                    }
                }
            }

        }
        TWXContentRepository.closeRealm(realm);

        this.purchaseOptions = purchaseOptions;

        skuList = new ArrayList<>();
        for (int i = 0; i < purchaseOptions.size(); i++) {
            skuList.add(purchaseOptions.get(i).productIdentifier);
        }

        if (TWXInAppPurchasesKit.shouldSimulateInAppPurchases(this)) {
            loadPurchaseOptions();
        } else {
            requestProducts();
        }
    }

    /**
     * First of two chained queries. It fetches INAPP details for the whole skuList and merges them
     * into options typed "buy". Whatever the query's response code, it then ends the connection
     * and calls requestSubscribeProducts. If setup itself does not return OK, the chain stops
     * there, so loadPurchaseOptions never runs and only the empty root is shown.
     */
    private void requestProducts() {
        try {
            final BillingClient mBillingClient = BillingClient.newBuilder(this).setListener(TWXPaywallActivity.this).build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode) {
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        TWXLogger.info("Google In-app Billing is set up OK");
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        // Every SKU is sent, subscriptions included, but only buy options are
                        // updated from the reply.
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        mBillingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                                            if (purchaseOptions != null && purchaseOptions.size() > 0) {
                                                // Success -> 1+ purchaseOptions
                                                // Merge in details from Google Play
                                                for (TWXPurchaseOption purchaseOption : purchaseOptions) {
                                                    if (purchaseOption.type.equals("buy")) {
                                                        boolean found = false;
                                                        String sku = purchaseOption.productIdentifier;
                                                        // Every matching entry is applied, so if the same
                                                        // SKU appeared twice, the last price would win.
                                                        for (SkuDetails skuDetails : skuDetailsList) {
                                                            if (sku.equals(skuDetails.getSku())) {
                                                                found = true;
                                                                TWXLogger.info("Found details for: %s", sku);
                                                                purchaseOption.price = skuDetails.getPrice();
                                                            }
                                                        }
                                                        // A buy option whose SKU is missing from the reply
                                                        // is hidden by setting available to false. If the
                                                        // query fails, every option keeps its loader values.
                                                        if (!found) {
                                                            TWXLogger.warn("No details for: %s", sku);
                                                            purchaseOption.available = false;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (mBillingClient != null) {
                                            mBillingClient.endConnection();
                                        }
                                        requestSubscribeProducts();
                                    }
                                });
                    } else {
                        TWXLogger.error("Google In-app Billing setup failed: " + responseCode);
                        if (mBillingClient != null) {
                            mBillingClient.endConnection();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                }

            });
        } catch (Exception e) {
            TWXLogger.error(e);
        }
    }

    /**
     * Second query of the chain. It fetches SUBS details and merges them into options not typed
     * "buy", using the same rules as requestProducts. The screen is drawn only when this response
     * is OK with a non-null list; any other response leaves it undrawn.
     */
    private void requestSubscribeProducts() {
        try {
            final BillingClient mBillingClient = BillingClient.newBuilder(this).setListener(TWXPaywallActivity.this).build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode) {
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        TWXLogger.info("Google In-app Billing is set up OK");
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                        mBillingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                                            if (purchaseOptions != null && purchaseOptions.size() > 0) {
                                                // Success -> 1+ purchaseOptions
                                                // Merge in details from Google Play
                                                for (TWXPurchaseOption purchaseOption : purchaseOptions) {
                                                    if (!purchaseOption.type.equals("buy")) {
                                                        boolean found = false;
                                                        String sku = purchaseOption.productIdentifier;
                                                        for (SkuDetails skuDetails : skuDetailsList) {
                                                            if (sku.equals(skuDetails.getSku())) {
                                                                found = true;
                                                                TWXLogger.info("Found details for: %s", sku);
                                                                purchaseOption.price = skuDetails.getPrice();
                                                            }
                                                        }
                                                        if (!found) {
                                                            TWXLogger.warn("No details for: %s", sku);
                                                            purchaseOption.available = false;
                                                        }
                                                    }
                                                }
                                            }
                                            loadPurchaseOptions();
                                        }
                                        if (mBillingClient != null) {
                                            mBillingClient.endConnection();
                                        }
                                    }
                                });
                    } else {
                        TWXLogger.error("Google In-app Billing setup failed: " + responseCode);
                        if (mBillingClient != null) {
                            mBillingClient.endConnection();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                }

            });
        } catch (Exception e) {
            TWXLogger.error(e);
        }
    }


    /**
     * Wraps each duration of the given project in an option tagged with collectionId. Neither type
     * nor availability filtering is applied here; the callers do both. An empty result gives an
     * empty list.
     */
    private ArrayList<TWXPurchaseOption> loadDurationsForCollection(String collectionId, String collectionProjectId) {
        ArrayList<TWXPurchaseOption> options = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        // The activity field supplies the context, so this must run after onCreate has set it.
        RealmResults<TWXDuration> durations = TWXContentRepository.allDurationsForProjectId(collectionProjectId, activity, realm);

        for (int i = 0; i < durations.size(); i++) {
            TWXDuration duration = durations.get(i);
            TWXPurchaseOption option = TWXPurchaseOption.optionWithDuration(
                    duration.getTitle(),
                    duration.getProductIdentifier(),
                    collectionId,
                    duration.getSummary());
            options.add(option);
        }

        TWXContentRepository.closeRealm(realm);

        return options;
    }

    /**
     * Both results return RESULT_OK, so the caller tells them apart by the message: "JUSTCLOSE"
     * when closing is allowed, otherwise "FINISH".
     */
    @Override
    public void onBackPressed() {
        if (allowClose) {
            finishWithMessage("JUSTCLOSE");
        } else {
            finishWithMessage("FINISH");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home button behaves exactly like the back button.
            onBackPressed();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from the entitlements screen counts as access granted and finishes
        // with "OK". Other results leave the paywall open.
        if (resultCode == Activity.RESULT_OK && requestCode == TWXActivityKit.kEntitlementsRequestCode) {
            finishWithMessage("OK");
        }
    }

    /**
     * Reuses the launching intent, so the original extras travel back together with "message". The
     * result code is always RESULT_OK.
     */
    public void finishWithMessage(String message) {
        Intent intent = getIntent();
        intent.putExtra("message", message);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void configureWithProjectId(String projectId, boolean showBackButton) {
        // An empty id is passed on as null, just like a missing one.
        if (TextUtils.isEmpty(projectId)) {
            TWXActivityKit.configureWithProjectId(this, getSupportActionBar(), null, null, showBackButton);
        } else {
            TWXActivityKit.configureWithProjectId(this, getSupportActionBar(), null, projectId, showBackButton);
        }
    }

    private void setBarTitle(CharSequence title) {
        TWXActivityKit.setBarTitle(this, getSupportActionBar(), title);
    }

    private void setBarTitle(@StringRes int resId) {
        TWXActivityKit.setBarTitle(this, getSupportActionBar(), resId);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> list) {
        // For each purchase, a SKU that resolves to a duration marks as free every option with the
        // same identifier, using its collectionOrContentItemID. A SKU with no duration skips
        // marking and goes straight to registration.
        if (responseCode == BillingClient.BillingResponse.OK && list != null) {
            for (Purchase purchase : list) {
                String productIdentifier = purchase.getSku();
                TWXLogger.info("Purchase finished: " + productIdentifier);
                // Mark Content as free!
                Realm realm = Realm.getDefaultInstance();
                TWXDuration duration = TWXContentRepository.durationByProductIdentifier(productIdentifier, this, realm);
                if (duration != null) {
                    for (TWXPurchaseOption twxPurchaseOption : purchaseOptions) {
                        if (twxPurchaseOption.productIdentifier.equals(productIdentifier)) {
                            TWXContentRepository.markAsFree(twxPurchaseOption.collectionOrContentItemID, this, realm);
                        }
                    }
                }
                // The Realm is opened once per purchase and closed before the asynchronous
                // registration call.
                realm.close();
                // Registration is asynchronous, and its completion finishes the activity with the
                // returned message. With several purchases, the first completion finishes it.
                TWXPurchaseAPITask.registerPurchase(purchase, this, new TWXCallbackCompletion() {
                    @Override
                    public void complete(String message) {
                        finishWithMessage(message);
                    }
                });
                // The field is null when no row was tapped in this activity, for example when an
                // update reaches a query client's listener. It is ended inside the loop, once per
                // purchase.
                if (billingClient != null) {
                    billingClient.endConnection();
                }
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // A cancelled flow only closes the connection, leaving the paywall open with no
            // message.
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } else {
            TWXLogger.error("Error purchase:" + responseCode);
            // Any other response code is logged and shown to the user through the purchase_error
            // string.
            TWXAlerter.showOpenMessage("Info", activity.getResources().getString(R.string.purchase_error, responseCode), activity, null);
            if (billingClient != null) {
                billingClient.endConnection();
            }
        }
    }
}
