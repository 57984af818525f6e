package com.allalin.twixlreader.shared;

/**
 * Application-wide constants
 */
public final class TWXAppConstants {

    private TWXAppConstants() {
    }

    //region Files
    public static final String kIndexFileName = "index.html";
    public static final String kPreloadSuffix = ".preload";
    //endregion

    //region Look and feel
    public static final String kTextStyleLight = "light";
    public static final String kDefaultAppTintColor = "007AFF";
    public static final int kButtonHeight = 44;
    public static final int kButtonWidth = 280;
    public static final int kArticleThumbnailSize = 120;
    //endregion

    //region Analytics view modes
    public static final String kCollectionViewModeBrowse = "browse";
    public static final String kCollectionViewModeDetail = "detail";
    //endregion

    //region Notification types (TWXNotification.getType())
    public static final String kNotificationsContentItemProgress = "TWXContentItemProgress";
    public static final String kNotificationsContentItemDownloaded = "TWXContentItemDownloaded";
    public static final String kNotificationsContentItemDownloadFailed = "TWXContentItemDownloadFailed";
    //endregion

    //region Link markers: a link holding one of these is opened in the system browser / in the in-app browser
    public static final String EXTERNAL_BROWSER_STRING = "tp-external-browser";
    public static final String WEB_BROWSER_STRING = "tp-web-browser";
    //endregion

    //region Purchases and registration
    public static final String kTestInAppPurchaseSku = "android.test.purchased";
    public static final String kTwixlReviewerAppKey = "twixl-reviewer";
    //endregion

    //region Preference keys
    public static final String kPushNotificationToken = "TWXPushNotificationToken";
    public static final String kSystemBarHeight = "TWXSystemBarHeight";
    public static final String kPreferenceLastLoginUserName = "TWXLastLoginUserName";
    public static final String kPreferenceLastLoginPassword = "TWXLastLoginPassword";
    public static final String kPreferenceLastReportAProblemEmail = "TWXLastReportAProblemEmail";
    public static final String kPreferenceShowStatusOverlays = "TWXShowStatusOverlays";
    public static final String kPreferenceAllowAnalytics = "TWXAllowAnalytics";
    public static final String kSettingsChecksum = "TWXSettingsChecksum";
    public static final String kPreferenceSchemaVersion = "TWXSchemaVersion";
    //endregion
}
