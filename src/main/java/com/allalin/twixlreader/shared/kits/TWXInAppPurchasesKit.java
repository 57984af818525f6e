/*
 * Keeps a simulated record of purchased products for builds where real billing is bypassed.
 * shouldSimulateInAppPurchases decides whether a build simulates purchases,
 * purchaseProductWithIdentifier records an identifier only in that case, and
 * productIdentiferIsPurchased checks the record. The record is a static in-memory list, so it
 * starts empty in every process and is not persisted.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;

import java.util.ArrayList;

public final class TWXInAppPurchasesKit {
    /**
     * Holds lower-cased identifiers; buying the same product again adds a duplicate, which does
     * not change the result of contains.
     */
    private static ArrayList<String> purchasedProducts = new ArrayList<String>();

    private TWXInAppPurchasesKit () { }

    public static String kDebugInAppPurchases = "android-debug";
    private static String kTestInAppPurchases = "android-test";

    /**
     * In debug builds, clears purchases stored in preferences at startup, so each debug run starts
     * without earlier purchases.
     */
    public static void performStartupTasks(Context context) {
        if (TWXDebugKit.isDebugMode()) {
            TWXLogger.warn("Debug build, removing all previous purchases");
            TWXPreferences.removeAllPurchases(context);
        }
    }

    /**
     * True for the reviewer app type, for a build type equal to kDebugInAppPurchases ignoring
     * case, or for one of three fixed application identifiers.
     */
    public static boolean shouldSimulateInAppPurchases(Context context) {
        if (TWXReaderSettings.appType(context) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer) return true;
        if (TWXReaderSettings.appBuildType(context).equalsIgnoreCase(kDebugInAppPurchases)) return true;
        String applicationIdentifier = TWXReaderSettings.appIdentifier(context);
        if (applicationIdentifier.equalsIgnoreCase("eu.man.marine.dieselfacts")) return true;
        if (applicationIdentifier.equalsIgnoreCase("eu.man.marine.publications")) return true;
        if (applicationIdentifier.equalsIgnoreCase("com.mandieselturbo.engineprogramme")) return true;
        return false;
    }

    public static void purchaseProductWithIdentifier (String identifier, Context context) {
        if (shouldSimulateInAppPurchases(context)) {
            purchasedProducts.add(identifier.toLowerCase());
        }
    }

    /**
     * Lower-cases the query the same way, so "Issue1" matches a recorded "issue1".
     */
    public static boolean productIdentiferIsPurchased (String identifier) {
        return purchasedProducts.contains(identifier.toLowerCase());
    }
}
