/*
 * A mutable record describing one purchase row on the paywall; the purchase option adapter reads
 * its title, info and availability. The three factories fill the fields identically from their
 * arguments: each marks the option available, sets price to "0.00" and type to empty. None of them
 * sets collectionOrContentItemID, which stays null.
 */
package com.allalin.twixlreader.views.paywall;

public class TWXPurchaseOption {
    public String productName;
    public String productIdentifier;
    public String collectionId;
    public String price;
    public String type;
    public String purchaseTitle;
    public String purchaseInfo;
    /**
     * The adapter's reload lists only options with this set, unless the app runs as the reviewer
     * type.
     */
    public boolean available;
    public String collectionOrContentItemID;

    public static TWXPurchaseOption optionWithContentItem(String name, String productIdentifier, String contentCollectionId, String title, String info) {

        TWXPurchaseOption option = new TWXPurchaseOption();
        option.productName = name;
        option.productIdentifier = productIdentifier;
        option.collectionId = contentCollectionId;
        option.available = true;
        option.price = "0.00";
        option.type = "";
        option.purchaseTitle = title;
        option.purchaseInfo = info;
        return option;
    }

    public static TWXPurchaseOption optionWithCollection(String contentCollectionName, String productIdentifier, String contentCollectionId, String title, String info) {
        TWXPurchaseOption option = new TWXPurchaseOption();
        option.productName = contentCollectionName;
        option.productIdentifier = productIdentifier;
        option.collectionId = contentCollectionId;
        option.available = true;
        option.price = "0.00";
        option.type = "";
        option.purchaseTitle = title;
        option.purchaseInfo = info;
        return option;
    }

    /**
     * productName and purchaseTitle both receive the title argument here, so the row title and the
     * product name match.
     */
    public static TWXPurchaseOption optionWithDuration(String title, String productIdentifier, String contentCollectionId, String info) {
        TWXPurchaseOption option = new TWXPurchaseOption();
        option.productName = title;
        option.productIdentifier = productIdentifier;
        option.collectionId = contentCollectionId;
        option.available = true;
        option.price = "0.00";
        option.type = "";
        option.purchaseTitle = title;
        option.purchaseInfo = info;
        return option;
    }
}
