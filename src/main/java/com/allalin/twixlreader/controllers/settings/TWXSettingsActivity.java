/*
 * Builds a settings screen as a form of buttons, toggles and labels. onCreate reads project
 * details and the project's product identifiers from the local Realm store. When there are
 * identifiers, it asks the Play billing client which of them exist as one-time products and as
 * subscriptions, and counts the matches into durationCount. continueCreate adds the form rows and
 * must run only once that count is final, so onCreate calls it when there are no identifiers, when
 * billing setup fails or throws, and at the end of the subscription query. Results from the
 * paywall and restore flows go back to the caller through finishWithMessage.
 */
package com.allalin.twixlreader.controllers.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.controllers.base.TWXBaseFormActivity;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXRegisterTestDeviceAPITask;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXCacheKit;
import com.allalin.twixlreader.shared.kits.TWXDateKit;
import com.allalin.twixlreader.shared.kits.TWXDebugKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXDiskUsageKit;
import com.allalin.twixlreader.shared.kits.TWXInAppPurchasesKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.TWXUserSession;
import com.allalin.twixlreader.shared.model.realm.TWXDuration;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.base.TWXProgressHUD;
import com.allalin.twixlreader.views.form.TWXFormButton;
import com.allalin.twixlreader.views.form.TWXFormLabel;
import com.allalin.twixlreader.views.form.TWXFormToggleButton;
import com.allalin.twixlreader.views.paywall.TWXRestoreButton;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PurchasesUpdatedListener so that this activity can be passed to the BillingClient
 * builder as its listener.
 */
public final class TWXSettingsActivity extends TWXBaseFormActivity implements PurchasesUpdatedListener {

	// Variables

	private String projectId;
	/**
	 * Set to true only when a project with projectId is found in the store; together with a stored
	 * push token it decides whether the register-test-device button appears.
	 */
	private boolean projectAvailable;

	/**
	 * Resolved once in onCreate and read by continueCreate to choose between the plain and the
	 * reviewer rows.
	 */
	private TWXReaderSettings.TWXAppType appType;
	/**
	 * The privacy section appears only when both this title and privacyPolicyUrl are non-empty
	 * after onCreate.
	 */
	private String privacyPolicyButtonTitle;
	private String privacyPolicyUrl;

	/**
	 * Kept for anonymous listeners that need an Activity rather than a Context, such as the
	 * paywall navigation.
	 */
	private Activity activity;

	/**
	 * count and startMillis hold the triple-tap state of the version label: the number of taps and
	 * the time of the first tap in the current window.
	 */
	private int count = 0;
	private long startMillis = 0;
	/**
	 * Matches between skuList and the store results, summed over both queries; an identifier
	 * returned by both queries, or listed twice in skuList, adds more than once.
	 */
	private int durationCount = 0;
	private String projectTitle;
	/**
	 * Product identifiers of the project's durations, filled in onCreate and sent in both store
	 * queries.
	 */
	private ArrayList<String> skuList = new ArrayList<String>();

	// Overrides

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.activity = this;

		// If the intent carries no projectId, the store lookup is skipped and the fields keep the
		// defaults set below.
		this.projectId = this.getIntent().getStringExtra("projectId");
		this.projectAvailable = false;
		this.privacyPolicyButtonTitle = null;
		this.privacyPolicyUrl = null;
		this.durationCount = 0;
		this.projectTitle = "";

		if (!TextUtils.isEmpty(projectId)) {

			// The Realm opened here is closed at the end of this block whether or not a project
			// was found, so every value needed later is copied into fields first.
			Realm realm = Realm.getDefaultInstance();

			TWXProject project = TWXContentRepository.projectById(projectId, this, realm);

			if (project != null) {

				this.projectAvailable = true;

				project.isOfflineMode();

				this.privacyPolicyButtonTitle = project.getPrivacyPolicyButtonTitle();
				this.privacyPolicyUrl = project.getPrivacyPolicyUrl();
				this.projectTitle = project.getTitle();

				// In-App Purchases
				RealmResults<TWXDuration> durations = TWXContentRepository.allDurationsForProjectId(projectId, context, realm);
				// Each duration adds its product identifier in store order, and duplicates are
				// kept.
				if (durations.size() > 0) {

					for (int i = 0; i < durations.size(); i++) {

						skuList.add(durations.get(i).getProductIdentifier());

					}

				}

			}

			TWXContentRepository.closeRealm(realm);

		}

		// Set before continueCreate can run, which may happen later inside a billing callback.
		this.appType = TWXReaderSettings.appType(this);

		// Navigation Bar
		this.setBarTitle(R.string.settings_title);

		// Content
		configureWithProjectId(projectId, true);

		// In-App Purchases
		// Count the products that are available in the store before building the form
		if (skuList.size() > 0) {

			// An exception while building or connecting the client still leads to continueCreate,
			// so the form is built with durationCount still 0.
			try {

				// Declared final so the nested callbacks can query with it and end its connection.
				final BillingClient mBillingClient = BillingClient.newBuilder(this).setListener(this).build();

				mBillingClient.startConnection(new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(int responseCode) {
						// On any setup result other than OK the queries are skipped, the
						// connection is ended and the form is built without store products.
						if (responseCode ==  BillingClient.BillingResponse.OK) {

							TWXLogger.info("Google In-app Billing is set up OK");

							// First query: the identifiers looked up as one-time in-app products.
							final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
							params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
							mBillingClient.querySkuDetailsAsync(params.build(),
									new SkuDetailsResponseListener() {
										@Override
										public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

											// Counts each identifier the store returned; for
											// example skuList [a, b] with details returned only
											// for b adds 1.
											if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null)
											{
												TWXLogger.info("queryInventoryAsync result: %s", skuDetailsList.toString());

												for (String skuListEntry : skuList) {

													for (SkuDetails inventoryEntry : skuDetailsList) {

														if (skuListEntry.equals(inventoryEntry.getSku())) {
															durationCount++;
														}

													}

												}

											}

											// Check for subscriptions
											final SkuDetailsParams.Builder paramsSubs = SkuDetailsParams.newBuilder();
											// The subscription query starts inside the first
											// callback whether or not that query succeeded, so
											// both kinds are counted, one after the other, before
											// the form is built.
											paramsSubs.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
											mBillingClient.querySkuDetailsAsync(paramsSubs.build(),
													new SkuDetailsResponseListener() {
														@Override
														public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

															if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null)
															{
																TWXLogger.info("queryInventoryAsync result: %s", skuDetailsList.toString());

																for (String skuListEntry : skuList) {

																	for (SkuDetails inventoryEntry : skuDetailsList) {

																		if (skuListEntry.equals(inventoryEntry.getSku())) {
																			durationCount++;
																		}

																	}

																}

															}

															// No further billing calls follow, so the connection
															// is ended before the form is built.
															if (mBillingClient != null) {
																mBillingClient.endConnection();
															}

															continueCreate();

														}
													});

										}
									});

						} else {
							// Handle any other error codes.
							TWXLogger.error("Google In-app Billing setup failed: " + responseCode);
							if (mBillingClient != null) {
								mBillingClient.endConnection();
							}
							continueCreate();
						}
					}
					@Override
					public void onBillingServiceDisconnected() {
					}
				});

			} catch (Exception e) {
				TWXLogger.error(e);
				continueCreate();
			}


		} else {

			continueCreate();

		}

	}

	/**
	 * Adds the rows in a fixed order: in-app purchases, user account, preference toggles, actions,
	 * privacy policy, debug actions and version info. It relies on durationCount already holding
	 * the final count.
	 */
	private void continueCreate() {

		// In-App Purchases

		if ((durationCount > 0) || (!TWXInAppPurchasesKit.shouldSimulateInAppPurchases(context))) {

			// The header appears when the store matched at least one product or when purchases are
			// not simulated; with durationCount 0 and no simulation, it is followed only by the
			// restore button.
			addHeader(R.string.settings_in_app_purchases);

			if (durationCount > 0) {

				// Opens the project's paywall; its result comes back through onActivityResult.
				TWXFormButton subscriptionsButton = new TWXFormButton(context, translate(R.string.settings_subscriptions));
				subscriptionsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TWXNavigator.navigateToPayWall("project", projectId, projectTitle, true, true, true, null, activity);
					}
				});

				addView(subscriptionsButton);

			}

			if (!TWXInAppPurchasesKit.shouldSimulateInAppPurchases(context)) {

				// The spacer is added only when the subscriptions button is above, to separate the
				// two buttons.
				if (durationCount > 0) {
					addSpacer();
				}

				// The restore result message is handed back to the caller, and settings closes.
				TWXRestoreButton previousPurchasesButton = new TWXRestoreButton(context, "settings", new TWXCallbackCompletion() {
					@Override
					public void complete(String message) {
						finishWithMessage(message);
					}
				});
				addView(previousPurchasesButton);

			}

		}

		// User Account

		if (appType == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer && TWXUserSession.isLoggedIn()) {

			// Shown only in reviewer apps with a logged-in session.
			addHeader(R.string.settings_user_account_title);

			// The title appends the session's full name to the translated logout label; tapping it
			// opens the login screen.
			TWXFormButton userLogoutButton = new TWXFormButton(context, translate(R.string.settings_logout_button_title) + " " + TWXUserSession.fullName);
			userLogoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					TWXNavigator.navigateToLogin(context);

				}
			});
			addView(userLogoutButton);

			addDescriptionLabel(translate(R.string.settings_logged_in_as) + " " + TWXUserSession.user.getUsername());

		}

		// Actions
		addSpacer();

		// Send Analytics Data
		if (appType == TWXReaderSettings.TWXAppType.TWXAppTypePlain) {
			addSpacer();
			// Each click stores the toggle's checked state; the initial state is read from the
			// stored preference before the view is added.
			final TWXFormToggleButton allowAnalytics = new TWXFormToggleButton(this, R.string.settings_send_analytics_data_button_title);
			allowAnalytics.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TWXPreferences.setSendAnalyticsData(allowAnalytics.isChecked(), context);
				}
			});
			allowAnalytics.setChecked(TWXPreferences.sendAnalyticsData(context));
			addView(allowAnalytics);

			addDescriptionLabel(R.string.settings_send_analytics_data_hint);
		}

		// Show Status Overlays
		if (appType == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer) {
			// Works like the analytics toggle but stores the status-overlay preference, and only
			// in reviewer apps.
			final TWXFormToggleButton showOverlays = new TWXFormToggleButton(this, R.string.settings_show_status_overlays_button_title);
			showOverlays.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TWXPreferences.setShowStatusOverlays(showOverlays.isChecked(), context);
				}
			});
			showOverlays.setChecked(TWXPreferences.showStatusOverlays(context));
			addView(showOverlays);

			addDescriptionLabel(R.string.settings_show_status_overlays_hint);
		}

		// Actions
		addHeader(R.string.settings_actions_title);

		// Vendor Support
		if (appType == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer) {

			// Reviewer-only button that opens a fixed help page in the browser.
			TWXFormButton reportAProblemButton = new TWXFormButton(context, R.string.twixl_media_support);
			reportAProblemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TWXNavigator.navigateToBrowser("https://services.vendor.example/go/help", context);
				}
			});
			addView(reportAProblemButton);

		}

		// Publisher Support
		TWXFormButton reportAProblemButton = new TWXFormButton(context, R.string.report_a_problem_title);
		// Shown for every app type; projectId is passed on even when it is null or no project was
		// found.
		reportAProblemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TWXNavigator.navigateToReportAProblemForProject(projectId, context);
			}
		});
		addView(reportAProblemButton);

		// Register Test Device
		if (this.projectAvailable && !TextUtils.isEmpty(TWXPreferences.pushNotificationToken(context))) {

			// Shown only when a project was found and a push notification token is stored.
			TWXFormButton registerTestDeviceButton = new TWXFormButton(context, R.string.settings_register_test_device_button_title);
			registerTestDeviceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The progress HUD stays up until the registration completes; an empty error
					// string is treated as success.
					TWXProgressHUD.showMessage(R.string.settings_register_test_device_progress, context);

					String deviceId = TWXDeviceKit.getUUID(context);

					TWXRegisterTestDeviceAPITask.registerTestDeviceForProject(projectId, deviceId, context, new TWXCallbackCompletion() {
						@Override
						public void complete(String error) {

							TWXProgressHUD.dismiss();

							if (TextUtils.isEmpty(error)) {
								TWXAlerter.showMessage(R.string.settings_register_test_device_success, context);
							} else {
								TWXAlerter.showError(error, context);
							}

						}
					});

				}
			});
			addSpacer();
			addView(registerTestDeviceButton);

		}

		// Privacy Policy
		if (!TextUtils.isEmpty(this.privacyPolicyButtonTitle)) {

			if (!TextUtils.isEmpty(this.privacyPolicyUrl)) {

				addHeader(R.string.settings_privacy_policy);

				TWXFormButton privacyPolicyButton = new TWXFormButton(context, this.privacyPolicyButtonTitle);

				// Copied to a final local so the click listener can read it.
				final String privacyPolicyUrlFinal = this.privacyPolicyUrl;

				privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Settings is finished before navigating, so the policy page does not
						// return to this screen.
						finish();

						TWXNavigator.navigateToURLString(privacyPolicyUrlFinal, projectId, context);

					}
				});

				addView(privacyPolicyButton);

			}

		}

		// Debug Actions
		if (TWXDebugKit.isDebugMode()) {

			// Labels in this section are literal strings, not translated resources, and the
			// section appears only in debug mode.
			addHeader("Debug Actions");

			TWXFormButton diskUsageButton = new TWXFormButton(context, "Calculate Disk Usage");
			diskUsageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TWXProgressHUD.showMessage("Calculating disk usage…", context);
					// The disk usage result string is shown as is in an info alert once the HUD is
					// dismissed.
					TWXDiskUsageKit.diskUsageInfo(context, new TWXCallbackCompletion() {
						@Override
						public void complete(String result) {
							TWXProgressHUD.dismiss();
							TWXAlerter.showOpenMessage("Info", result, context, null);
						}
					});
				}
			});
			addView(diskUsageButton);

			TWXFormButton cleanupCacheButton = new TWXFormButton(context, "Cleanup Cache");
			cleanupCacheButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TWXProgressHUD.showMessage("Cleaning up…", context);
					// The cleanup callback only dismisses the HUD; no result is shown.
					TWXCacheKit.cleanupCache(context, new TWXCallback() {
						@Override
						public void callback() {
							TWXProgressHUD.dismiss();
						}
					});
				}
			});
			addSpacer();
			addView(cleanupCacheButton);

		}

		// Version info
		addHeader(R.string.settings_version_info_title);

		// Plain apps show the full app name, and a triple tap on the label reveals the detailed
		// version.
		if (appType == TWXReaderSettings.TWXAppType.TWXAppTypePlain) {

			String appVersion = TWXReaderSettings.fullAppName(context);

			TWXFormLabel versionInfoLabel = new TWXFormLabel(context, appVersion);
			versionInfoLabel.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent motionEvent) {

					boolean handled = true;

					final int eventaction = motionEvent.getAction();

					switch (eventaction) {

						case MotionEvent.ACTION_DOWN:
							long time = System.currentTimeMillis();
							// The window starts at the first tap, not the last; taps at 0, 1000
							// and 2500 ms give counts 1, 2 and 3 and show the alert, while a tap
							// at 3500 ms starts over at 1.
							if (startMillis == 0 || (time-startMillis> 3000)) {
								startMillis = time;
								count = 1;
							}
							else { // within 3 seconds of the first tap
								count++;
							}
							// Only the third tap in a window shows the alert; a fourth tap in the
							// same window makes count 4 and shows nothing.
							if (count == 3) { // triple tap
								String app = TWXReaderSettings.appName(context);
								String version = TWXReaderSettings.twixlVersion(context);
								String build = TWXReaderSettings.twixlBuild(context);
								String message = app + " " + version + " build " + build;
								TWXAlerter.showOpenMessage("Version Information", message, context, null);
							}
							break;

						// Touch actions other than ACTION_DOWN are not consumed, so other touch
						// handling still receives them.
						default:
							handled = false;
							break;

					}

					return handled;

				}
			});

			addView(versionInfoLabel);

		}

		if (appType == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer) {

			String app = TWXReaderSettings.appName(context);
			String version = TWXReaderSettings.twixlVersion(context);
			String build = TWXReaderSettings.twixlBuild(context);
			String appVersion = app + " " + version + " build " + build;
			TWXFormLabel versionInfoLabel = new TWXFormLabel(context, appVersion);
			addView(versionInfoLabel);

			int year = TWXDateKit.getCurrentYear();
			String copyright = "Copyright 2010-" + year + ", Example Publisher. All Rights Reserved.";
			addDescriptionLabel(copyright);

		}

		addSpacer();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Menu handling is delegated to the shared activity helper.
		return TWXActivityKit.onOptionsItemSelected(this, item, null, null);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only results from the paywall with RESULT_OK are handled: FINISH closes settings,
		// JUSTCLOSE keeps it open, and OK in any letter case passes the message back to the
		// caller.
		if (resultCode == RESULT_OK && requestCode == TWXActivityKit.kPaywallRequestCode) {

			String message = data.getStringExtra("message");

			if (message.equals("FINISH")) {
				finish();
			} else if (message.equals("JUSTCLOSE")) {
				// Just close
			} else if (message.equalsIgnoreCase("OK")) {
				finishWithMessage(message);
			}

		}

	}

	@Override
	public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

	}

	// Custom Accessors

	public void finishWithMessage(String message) {

		// Reuses the launching intent as the result, adds the message extra, reports RESULT_OK and
		// closes the activity.
		Intent intent = getIntent();
		intent.putExtra("message", message);
		setResult(RESULT_OK, intent);
		finish();

	}

}
