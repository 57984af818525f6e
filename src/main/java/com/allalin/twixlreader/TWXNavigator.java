package com.allalin.twixlreader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.allalin.twixlreader.controllers.reader.TWXBrowseCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXDetailCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXExternalPDFDownloadProgressActivity;
import com.allalin.twixlreader.controllers.reader.TWXPDFActivity;
import com.allalin.twixlreader.controllers.reader.TWXPDFDownloadProgressActivity;
import com.allalin.twixlreader.controllers.reader.TWXPaywallActivity;
import com.allalin.twixlreader.controllers.reader.TWXProjectActivity;
import com.allalin.twixlreader.controllers.reader.TWXSearchActivity;
import com.allalin.twixlreader.controllers.reader.TWXWebBrowserViewController;
import com.allalin.twixlreader.controllers.reviewer.TWXAllProjectsActivity;
import com.allalin.twixlreader.controllers.reviewer.TWXLoginActivity;
import com.allalin.twixlreader.controllers.settings.TWXEntitlementsActivity;
import com.allalin.twixlreader.controllers.settings.TWXReportAProblemActivity;
import com.allalin.twixlreader.controllers.settings.TWXSettingsActivity;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.apprater.TWXAppRater;
import com.allalin.twixlreader.shared.categories.TWXMailTo;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.Realm;

/**
 * Handles the navigation to different views.
 */
public final class TWXNavigator {
    private TWXNavigator() {
    }

    /**
     * Navigate to the login controller.
     *
     * @param context The context for activity flags.
     */
    public static void navigateToLogin(Context context) {
        Intent intent = new Intent(context, TWXLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Navigate to a collection with initial item, open collection as and show back button flags.
     *
     * @param collectionId          ID of the destination collection.
     * @param initialItemId         ID of the initial selected item.
     * @param sourceActivity        Activity from which the initialization takes place.
     * @param openCollectionAs      Tells the intent to open the collection as browse or detail view.
     * @param showBackButton        Boolean value that tells if the back button should be visible.
     * @param initialPdfPageNumbers The initial page number handed to the collection view.
     */
    public static void navigateToViewControllerForCollection(final String collectionId,
                                                             final String initialItemId,
                                                             final Activity sourceActivity,
                                                             final String openCollectionAs,
                                                             final boolean showBackButton,
                                                             final int initialPdfPageNumbers) {
        // Check if a pdf item was selected to open it directly
        if (!TextUtils.isEmpty(initialItemId)) {
            Realm realm = Realm.getDefaultInstance();
            TWXContentItem contentItem = TWXContentRepository.contentItemById(initialItemId, sourceActivity, realm);
            if (contentItem != null && contentItem.getContentType().equalsIgnoreCase("pdf")) {
                navigateToContentItem(initialItemId, collectionId, contentItem.getProjectId(), 1, sourceActivity);

                TWXContentRepository.closeRealm(realm);
                return;
            }
            TWXContentRepository.closeRealm(realm);
        }

        // Handle the opening of the collection like it was defined in the tocl
        Intent intent = null;
        if (!"detail".equals(openCollectionAs) && initialItemId == null) {
            intent = new Intent(sourceActivity, TWXBrowseCollectionActivity.class);
        } else {
            intent = new Intent(sourceActivity, TWXDetailCollectionActivity.class);
        }
        intent.putExtra("collectionId", collectionId);
        intent.putExtra("pageNumber", initialPdfPageNumbers);
        if (initialItemId != null) {
            intent.putExtra("contentItemId", initialItemId);
        }
        if (showBackButton) {
            intent.putExtra("showBackButton", "Y");
        } else {
            intent.putExtra("showBackButton", "N");
        }
        sourceActivity.startActivityForResult(intent, TWXActivityKit.kNavigationStackCode);
    }

    /**
     * Navigate to controller with a list of available projects.
     *
     * @param context         Context that is required for (empty) intent.
     * @param forceFullReload Boolean that determines if a full reload need to be initialized.
     */
    public static void navigateToProjects(Context context, boolean forceFullReload) {
        Intent intent = new Intent(context, TWXAllProjectsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("forceFullReload", forceFullReload);
        context.startActivity(intent);
    }

    /**
     * Navigates to the root collection of the given project id or the default collection (on single project apps).
     *
     * @param projectId The id of the projects root collection.
     * @param activity  The source activity.
     */
    public static void navigateToRootCollection(String projectId, Activity activity) {
        if (TWXReaderSettings.appType(activity) == TWXReaderSettings.TWXAppType.TWXAppTypePlain) {
            Intent intent = new Intent(activity, TWXProjectActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, TWXAllProjectsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("startProjectId", projectId);
            activity.startActivity(intent);
        }

        activity.finish();
    }

    /**
     * Open a web browser with the given URL.
     *
     * @param url     The URL to open the browser window with.
     * @param context The context that is required for (empty) intent.
     */
    public static void navigateToBrowser(String url, Context context) {
        try {
            Uri uri = Uri.parse(url);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(browserIntent);
        } catch (Exception e) {
            TWXLogger.error("Cannot navigate to URL: " + url, e);
        }
    }

    /**
     * Navigate to the external browser, the external pdf controller or the embedded web view for the given URL string.
     *
     * @param urlString The URL string to open.
     * @param projectId The project id to send to the controller.
     * @param context   The context required for (empty) intent.
     */
    public static void navigateToURLString(String urlString, String projectId, Context context) {
        try {
            Uri uri = Uri.parse(urlString);

            if (TextUtils.isEmpty(uri.getScheme())) {
                uri = Uri.parse("http://" + urlString);
            }

            if (urlString.contains(TWXAppConstants.EXTERNAL_BROWSER_STRING)) { // force external if required
                navigateToBrowser(urlString, context);
            } else if (urlString.endsWith(".pdf")) { // can handle native pdf's
                navigateToExternalPdfController(projectId, urlString, context);
            } else { // embedded object
                navigateToURL(uri, projectId, context);
            }
        } catch (Exception e) {
            TWXLogger.error("Cannot navigate to URL: " + urlString, e);
        }
    }

    /**
     * Open the embedded web browser with the given URL.
     *
     * @param uri     The URL to open the browser window with.
     * @param context The context required for (empty) intent.
     */
    public static void navigateToURL(final Uri uri, final String projectId, final Context context) {
        if (TextUtils.isEmpty(uri.getScheme())) {
            TWXLogger.error("Cannot navigate to URL: " + uri.toString() + " (URL scheme is missing)");
            return;
        }

        if (uri.getScheme().equalsIgnoreCase("http") ||
                uri.getScheme().equalsIgnoreCase("https") ||
                uri.getScheme().equalsIgnoreCase("file")) {

            final Intent intent = new Intent(context, TWXWebBrowserViewController.class);
            intent.putExtra("url", uri.toString());
            if (projectId != null) {
                intent.putExtra("projectId", projectId);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            TWXLogger.error("Cannot navigate to URL: " + uri.toString());
        }
    }

    /**
     * Send an email with the given mail link (mailto).
     *
     * @param uri     The mailto link.
     * @param context The context that is required for an (empty) intent.
     */
    public static void navigateToEmailSheet(Uri uri, final Context context) {
        if (!MailTo.isMailTo(uri.toString())) {
            TWXLogger.error("Invalid mailto link: " + uri.toString());
            return;
        }

        TWXMailTo parsedUri = TWXMailTo.parse(uri.toString());
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{parsedUri.getTo()});
        i.putExtra(Intent.EXTRA_CC, parsedUri.getCc());
        i.putExtra(Intent.EXTRA_SUBJECT, parsedUri.getSubject());
        i.putExtra(Intent.EXTRA_TEXT, parsedUri.getBody());
        try {
            context.startActivity(
                    Intent.createChooser(i, TWXTranslationKit.translate(context, R.string.email_sheet_title)));
        } catch (ActivityNotFoundException ex) {
            TWXAlerter.showError(R.string.error_no_email_clients_registered, context);
        }
    }

    /**
     * Checks for links to handle. Internal links are handled natively, external links are forwarded to a web browser.
     *
     * @param url       The URL to handle.
     * @param projectId The associated project id.
     * @param context   The activity context.
     */
    public static boolean onLoadUrl(final String url,
                                    final String projectId,
                                    final String title,
                                    final Activity context) {
        Uri uri = Uri.parse(url.trim());

        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (uri.getScheme().equalsIgnoreCase("tp-entitlements-signin")) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, context, realm);
            boolean supportEntitlements = project.supportsEntitlements();
            TWXContentRepository.closeRealm(realm);
            if (supportEntitlements) {
                navigateToEntitlementsForProject(projectId, false, context);
            }
            return true;
        } else if (uri.getScheme().equalsIgnoreCase("tp-entitlements-clear-token")) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, context, realm);
            realm.beginTransaction();
            project.setEntitlementToken("");
            TWXAnalytics.sharedAnalytics(context).signoutFromProject(projectId);
            realm.commitTransaction();
            TWXContentRepository.closeRealm(realm);
            return true;
        } else if (uri.toString().equalsIgnoreCase("tp-subscriptions://self")) {
            navigateToPayWall("project", projectId, title, true, true, false, null, context);
            return true;
        } else if (uri.getScheme().equalsIgnoreCase("tp-search")) {
            navigateToSearch(uri.getHost(), projectId, context);
            return true;
        } else if (uri.getScheme().equalsIgnoreCase("tp-appstore-rating")) {
            TWXAppRater.showRateDialog(context, null);
            return true;
        } else if (scheme.equalsIgnoreCase("mailto")) {
            navigateToEmailSheet(uri, context);
            return true;
        } else if ((url.startsWith("tel:") || url.startsWith("callto:"))) {
            navigateToCall(context, url);
            return true;
        }

        // Check special links
        if (uri.getScheme().equalsIgnoreCase("tp-navigate-up")) {
            // Set custom stack
            String stack = uri.getHost();
            Intent intent = context.getIntent();
            intent.putExtra("stack", stack);
            context.setResult(Activity.RESULT_OK, intent);
            context.finish();
            return true;
        } else if (scheme.equalsIgnoreCase("tp-collection")) {
            // Special collection root link
            if (host.equalsIgnoreCase("parent")) {
                context.finish();
            } else if (host.equalsIgnoreCase("root")) {
                TWXNavigator.navigateToRootCollection(projectId, context);
                context.finish();
            } else { // Check for collection
                Realm realm = Realm.getDefaultInstance();

                try {
                    // Get collection name or uuid
                    String collectionName = uri.getHost().toLowerCase();

                    // Get content item name
                    String contentItemName = uri.getPath().toLowerCase().replaceAll("/", "");

                    // Get page number
                    int pageNumber = 0;
                    if (!TextUtils.isEmpty(uri.getFragment())) {
                        pageNumber = Integer.valueOf(uri.getFragment()) - 1;
                    }

                    // Check if name or uuid
                    TWXCollection collection = TWXContentRepository.collectionByNameOrId(collectionName,
                            projectId,
                            context, realm);

                    if (collection == null) {
                        throw new Exception("Invalid collection: " + url);
                    }

                    // Get initial content item if any
                    TWXContentItem initialItem = TWXContentRepository.contentItemByNameOrId(contentItemName,
                            collection.getId(),
                            projectId,
                            context,
                            realm);

                    if (initialItem != null &&
                            initialItem.getContentType().equalsIgnoreCase("pdf")) {
                        navigateToContentItem(initialItem.getId(),
                                collection.getId(),
                                collection.getProjectId(),
                                pageNumber,
                                context);

                        return true;
                    } else {
                        String id = null;
                        if (initialItem != null) {
                            id = initialItem.getId();
                        }

                        String mode = uri.getQueryParameter("mode");

                        if ((collection.getOpenCollectionAs() != null && mode != null) &&
                                (!collection.getOpenCollectionAs().equalsIgnoreCase("detail") &&
                                        mode.equalsIgnoreCase("browse"))) {
                            id = null;
                        }

                        navigateToViewControllerForCollection(collection.getId(),
                                id,
                                context,
                                collection.getOpenCollectionAs(),
                                true,
                                pageNumber);
                    }
                } catch (Exception e) {
                    String errorMessage = e.getMessage();
                    TWXAlerter.showError(errorMessage, context);
                    return true;
                } finally {
                    TWXContentRepository.closeRealm(realm);
                }
            }

            return true;
        } else if (uri.getScheme().equalsIgnoreCase("tp-appstore-rating")) {
            TWXAppRater.showRateDialog(context, null);
            return true;
        } else if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
            if (uri.toString().endsWith(".pdf")) {
                navigateToExternalPdfController(projectId, uri.toString().replace(" ", "%20"), context);
            } else if (uri.toString().contains(TWXAppConstants.EXTERNAL_BROWSER_STRING)) { // force external if required
                navigateToBrowser(uri.toString(), context);
            } else { // embedded object
                navigateToURL(uri, projectId, context);
            }

            return true;
        } else {
            // Unsupported
            String errorString = TWXTranslationKit.translate(context, R.string.error_unsupported_url) + ": " + url;
            TWXAlerter.showError(errorString, context);
            return false;
        }
    }

    /**
     * Tries to navigate to the designated content item. Might open any of the view controllers available
     * for content items.
     *
     * @param contentItemId The to open destination content item.
     * @param activity      The required activity to present the view controllers from.
     */
    public static void navigateToContentItem(final String contentItemId,
                                             final String collectionId,
                                             final String collectionProjectId,
                                             final int initialPdfPageNumbers,
                                             final Activity activity) {
        // Get content type
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, activity, realm);
        String contentType = contentItem.getContentType();
        boolean contentItemDownload = contentItem.isDownloaded(activity);
        boolean contentItemPurchased = contentItem.isPurchased(activity);
        // Get target collection id and openCollectionAs for later
        String contentItemTargetCollectionId = null;
        String contentItemTargetCollectionOpenCollectionAs = null;
        if (contentItem.getTargetCollection() != null) {
            contentItemTargetCollectionId = contentItem.getTargetCollection().getId();
            contentItemTargetCollectionOpenCollectionAs = contentItem.getTargetCollection().getOpenCollectionAs();
        }
        // Get content data for later
        String contentItemContentData = contentItem.getContentData();

        TWXContentRepository.closeRealm(realm);

        if (contentType.equals("pdf")) { // PDF
            if (contentItemDownload && contentItemPurchased) { // Is downloaded
                navigateToPDFControllerForContentItem(contentItemId, initialPdfPageNumbers, activity);
            } else { // Is not downloaded
                navigateToPDFDownloadProgressControllerForContentItem(contentItemId, initialPdfPageNumbers,
                        activity);
            }
        } else if (contentType.equals("collection-link")) { // Collection link
            navigateToViewControllerForCollection(contentItemTargetCollectionId,
                    null,
                    activity,
                    contentItemTargetCollectionOpenCollectionAs,
                    true,
                    initialPdfPageNumbers);
        } else if (contentType.equals("weblink")) { // Web link (open url using the url string)
            navigateToURLString(contentItemContentData, collectionProjectId, activity);
        } else { // All other content item types
            // On detail all content item types have the same treatment
            navigateToDetailViewControllerForCollection(collectionId, contentItemId, initialPdfPageNumbers, activity);
        }
    }

    /**
     * Open the PDF view controller for the given content item ID.
     *
     * @param contentItemId         The relevant content item id.
     * @param initialPdfPageNumbers The index of the page to be open
     * @param sourceActivity        The required view controller to present the PDF view controller from.
     */
    public static void navigateToPDFControllerForContentItem(final String contentItemId,
                                                             final int initialPdfPageNumbers,
                                                             final Activity sourceActivity) {
        // Get information
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId,
                sourceActivity, realm);
        String path = contentItem.localPath(sourceActivity);
        if (contentItem.isPackaged()) {
            path = contentItem.localURL(sourceActivity);
        }
        String title = contentItem.getTocTitleText();
        String projectId = contentItem.getProject().getId();

        TWXContentRepository.closeRealm(realm);

        navigateToPDFController(path, title, projectId, sourceActivity, contentItemId, initialPdfPageNumbers);
    }

    /**
     * navigates to an external pdf controller with the given url.
     *
     * @param projectId The project id.
     * @param url       The external pdf url.
     * @param context   The context required for (empty) intent.
     */
    public static void navigateToExternalPdfController(final String projectId,
                                                       final String url,
                                                       final Context context) {
        final Intent intent = new Intent(context, TWXExternalPDFDownloadProgressActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("projectId", projectId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Open the PDF view controller with path and title.
     *
     * @param path           Path to the PDF.
     * @param title          Title of the PDF.
     * @param projectId      The associated project id.
     * @param activity       The activity to present the PDF view controller from.
     * @param contentItemId  The currently viewed content item id.
     * @param pageIndexStart The initial page index number to start at (zero-based).
     */
    public static void navigateToPDFController(final String path, final String title,
                                               final String projectId, final Activity activity,
                                               final String contentItemId,
                                               final int pageIndexStart) {
        final Intent intent = new Intent(activity, TWXPDFActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("title", title);
        intent.putExtra("pageNumber", pageIndexStart);
        if (contentItemId != null) {
            intent.putExtra("contentItemId", contentItemId);
        }
        if (projectId != null) {
            intent.putExtra("projectId", projectId);
        }
        activity.startActivityForResult(intent, TWXActivityKit.kNavigationStackCode);
    }

    /**
     * Open the PDF download progress view controller with the given content item id.
     *
     * @param contentItemId The relevant content item id.
     * @param context       The required view controller to present the PDF view controller from.
     */
    private static void navigateToPDFDownloadProgressControllerForContentItem(
            final String contentItemId, final int page, final Context context) {
        Intent intent = new Intent(context, TWXPDFDownloadProgressActivity.class);
        intent.putExtra("contentItemId", contentItemId);
        intent.putExtra("pageNumber", page);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the detail view controller for the given collection id and hands over an initial content item id.
     *
     * @param collectionId   The for the detail view controller relevant collection id.
     * @param contentItemId  The selected content item id (optional).
     * @param activity       The required activity to present the detail view controller from.
     * @param pageIndexStart The initial page index number to start at (zero-based).
     */
    private static void navigateToDetailViewControllerForCollection(final String collectionId,
                                                                    final String contentItemId,
                                                                    final int pageIndexStart,
                                                                    Activity activity) {
        Intent intent = new Intent(activity, TWXDetailCollectionActivity.class);
        intent.putExtra("collectionId", collectionId);
        intent.putExtra("contentItemId", contentItemId);
        intent.putExtra("pageNumber", pageIndexStart);
        activity.startActivityForResult(intent, TWXActivityKit.kNavigationStackCode);
    }

    /**
     * Presents the settings view controller modally.
     *
     * @param projectId The associated project id.
     * @return Always true.
     */
    public static boolean navigateToSettingsForProject(final String projectId, Activity activity) {
        // Create settings controller
        TWXLogger.info("Navigating to settings for: " + projectId);

        final Intent intent = new Intent(activity, TWXSettingsActivity.class);
        if (projectId != null) {
            intent.putExtra("projectId", projectId);
        }
        activity.startActivityForResult(intent, TWXActivityKit.kSettingsRequestCode);
        return true;
    }

    /**
     * Presents the report a problem view controller modally.
     *
     * @param projectId The associated project id.
     * @param context   The context that is required for the (empty) intent.
     * @return Always true.
     */
    public static boolean navigateToReportAProblemForProject(final String projectId, Context context) {
        TWXLogger.info("Navigating to report a problem for: " + projectId);

        final Intent intent = new Intent(context, TWXReportAProblemActivity.class);
        if (projectId != null) {
            intent.putExtra("projectId", projectId);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * Starts the call intent.
     *
     * @param context     The context that is required for the intent.
     * @param destination The number to be called with a prefix.
     */
    public static void navigateToCall(final Context context, final String destination) {
        // Check if device supports calling
        if (TWXDeviceKit.isTelephonyEnabled(context)) {
            // Parse the provided number
            final Uri uri = Uri.parse(destination.replaceAll("callto", "tel"));
            context.startActivity(new Intent(Intent.ACTION_DIAL, uri));
        } else {
            Toast.makeText(context, "Telephony is not enabled on this device", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the thumbnail with Picasso and passes it using navigateToShare method
     * along with other necessary information
     *
     * @param contentItemId id of the content item - used in sharing text
     * @param context       Activity context - used as a context passed to Picasso
     * @param thumbnailUrl  url of a thumbnail to load
     */
    public static void navigateToShare(final String contentItemId,
                                       final Context context,
                                       final String thumbnailUrl) {

        Target target = new Target() {
            // Shared when the load began, so the loaded or failed image shares no second time
            private boolean shared;

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (!shared) {
                    navigateToShare(contentItemId, bitmap, context);
                }
            }

            @Override
            public void onBitmapFailed(final Drawable errorDrawable) {
                if (!shared) {
                    navigateToShare(contentItemId, null, context);
                }
            }

            @Override
            public void onPrepareLoad(final Drawable placeHolderDrawable) {
                shared = true;
                navigateToShare(contentItemId, null, context);
            }
        };

        Picasso.with(context).load(thumbnailUrl).into(target);
    }

    /**
     * Prepares and navigates to the sharing controller for the given content item id.
     *
     * @param contentItemId The content item id to prepare to share.
     * @param context       The context required for (empty) intent.
     * @param image         Thumbnail image for the content item
     */
    private static void navigateToShare(final String contentItemId,
                                        final Bitmap image,
                                        final Context context) {
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        String title = contentItem.getSharingText();

        if (TextUtils.isEmpty(title)) {
            title = contentItem.getTitleText();
        }

        if (!TextUtils.isEmpty(contentItem.getTitleText())) {
            intent.putExtra(Intent.EXTRA_SUBJECT, contentItem.getTitleText());
        } else {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        String text = contentItem.getSharingText() + " " + contentItem.getArticleUrl();

        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text.trim());
        }

        TWXContentRepository.closeRealm(realm);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Opens the entitlements view controller for a given project id.
     *
     * @param projectId       The associated project id.
     * @param entitlementNeed If this value is set to true, the close button will be disabled.
     */
    public static void navigateToEntitlementsForProject(final String projectId, final boolean entitlementNeed, Activity activity) {
        Intent intent = new Intent(activity, TWXEntitlementsActivity.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("isRequired", entitlementNeed);
        activity.startActivityForResult(intent, TWXActivityKit.kEntitlementsRequestCode);
    }

    /**
     * Presents the paywall view controller with type, id, title and allowclose as parameters
     *
     * @param type                   "project" or "collection"
     * @param id                     id of the collection or project
     * @param title                  title of the parental item
     * @param allowclose             allows to close pay wall
     * @param neverShowLoginButton   whether to show the login button
     * @param neverShowRestoreButton whether to show the restore button
     * @param collectionId           optional collection id
     */
    public static void navigateToPayWall(String type, String id, String title, boolean allowclose,
                                         boolean neverShowLoginButton, boolean neverShowRestoreButton,
                                         String collectionId,
                                         Activity activity) {
        Intent intent = new Intent(activity, TWXPaywallActivity.class);

        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("allowClose", allowclose);
        intent.putExtra("neverShowLoginButton", neverShowLoginButton);
        intent.putExtra("neverShowRestoreButton", neverShowRestoreButton);

        if (collectionId != null) {
            intent.putExtra("collectionId", collectionId);
        }

        activity.startActivityForResult(intent, TWXActivityKit.kPaywallRequestCode);
    }

    public static void navigateToSearch(String search, String projectId, Activity activity) {
        Intent intent = new Intent(activity, TWXSearchActivity.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("search", search);
        activity.startActivity(intent);
    }
}
