/*
 * Builds the URL opened for an entitlements action on one project. It reads the project's
 * entitlements URL, URL style and three navigation bar colors, then adds the action as a path
 * segment or as a do query parameter. After that comes an optional key/value pair, then a fixed
 * run of device, app, locale, time and color parameters, ending with collection_id and
 * hide_toolbar. The shorter overload passes an empty key and value, which skips the optional pair.
 */
package com.allalin.twixlreader.views.entitlements;

import android.content.Context;
import android.text.TextUtils;

import com.allalin.twixlreader.shared.categories.TWXString;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDateKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.Realm;

import java.util.Locale;

public final class TWXEntitlementsUtil {

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private TWXEntitlementsUtil() {
    }

    /**
     * Builds the URL with no extra parameter: the empty key and value fail the non-empty check in
     * the full overload.
     */
    public static String urlForAction(String collectionId, String action, Context context) {
        return urlForAction(collectionId, action, "", "", context);
    }

    public static String urlForAction(String collectionId, String action, String key, String value, Context context) {

        // Every project field is copied into a local before the Realm is closed, because a managed
        // Realm object can no longer be read once its Realm is closed.
        Realm realm = Realm.getDefaultInstance();
        TWXProject project = TWXContentRepository.projectById(collectionId, context, realm);
        String urlString = project.getEntitlementsUrl();
        String style = project.getEntitlementsUrlStyle();
        String barColor = project.getNavBarBackgroundColor();
        String barTextColor = project.getNavBarForegroundColor();
        String navBarTintColor = project.getNavBarTintColor();
        TWXContentRepository.closeRealm(realm);

        // A null or empty style means query, and any value other than path also takes the query
        // branch below.
        if (TextUtils.isEmpty(style)) {
            style = "query";
        }

        if (style.equals("path")) {
            if (!urlString.endsWith("/")) {
                        /*
                        First, check if the url ends with a slash: if not, add one.
                        For example, http://www.entitlements.example/status has to become http://www.entitlements.example/status/.
                         */
                urlString += "/";
            }
            /*
            If style = path:
            Add the action to the url. For example, http://www.entitlements.example/status/sjfwehvoaivbdaifvhdif
             */
            urlString += action;
        } else {
            /*
            If style = query:
            Add ?do=action to the url. For example, http://www.entitlements.example/status?do=sjfwehvoaivbdaifvhdif
             */
            urlString = TWXString.addQueryParameter(urlString, "do", action);
        }

        /*
            If there is a key and value, add them to the url. For example, http://www.entitlements.example/status?do=upvote&article_id=346342
         */
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            // The pair is added only when both key and value are non-empty, so a key with an empty
            // value is dropped.
            urlString = TWXString.addQueryParameter(urlString, key, value);
        }

        /*
            Add generic data to the url. For example, http://www.entitlements.example/status?do=upvote&uuid=346342&ts=1239412341234
         */
        urlString = TWXString.addQueryParameter(urlString, "uuid", TWXDeviceKit.getUUID(context));
        urlString = TWXString.addQueryParameter(urlString, "deviceModel", TWXDeviceKit.twxDeviceModel());
        // color carries the raw background color string, while navBarBackgroundColor below carries
        // the same value after parseCleanColor.
        urlString = TWXString.addQueryParameter(urlString, "color", barColor);
        urlString = TWXString.addQueryParameter(urlString, "app_id", TWXReaderSettings.appIdentifier(context));
        urlString = TWXString.addQueryParameter(urlString, "app_version", TWXReaderSettings.appVersion(context));
        urlString = TWXString.addQueryParameter(urlString, "twixl_version", Integer.toString(TWXReaderSettings.twixlVersionAsInt(context)));
        urlString = TWXString.addQueryParameter(urlString, "language", Locale.getDefault().getLanguage());
        // The timestamp is taken at call time, so two calls for the same action give different
        // URLs.
        urlString = TWXString.addQueryParameter(urlString, "ts", Long.toString(TWXDateKit.getUnixTimestamp()));
        urlString = TWXString.addQueryParameter(urlString, "platform", "android");

        /*
            Add colorData. For example: http://www.entitlements.example/status?do=upvote&navBarForegroundColor=000000
         */
        urlString = TWXString.addQueryParameter(urlString, "navBarForegroundColor", TWXColorKit.parseCleanColor(barTextColor));
        urlString = TWXString.addQueryParameter(urlString, "navBarBackgroundColor", TWXColorKit.parseCleanColor(barColor));
        urlString = TWXString.addQueryParameter(urlString, "navBarTintColor", TWXColorKit.parseCleanColor(navBarTintColor));
        urlString = TWXString.addQueryParameter(urlString, "collection_id", collectionId);
        // hide_toolbar is 1 for every style and action.
        urlString = TWXString.addQueryParameter(urlString, "hide_toolbar", "1");

        return urlString;
    }
}
