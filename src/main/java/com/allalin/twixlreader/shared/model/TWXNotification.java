package com.allalin.twixlreader.shared.model;

/**
 * Notification broadcast by TWXObservableObject about a content item
 * (type: one of the TWXAppConstants.kNotifications* constants).
 */
public final class TWXNotification {

    private final String type;
    private final String info;
    private final String itemId;

    public TWXNotification(String type, String info, String itemId) {
        this.type = type;
        this.info = info;
        this.itemId = itemId;
    }

    public String getType() {
        return type;
    }

    public String getInfo() {
        return info;
    }

    public String getItemId() {
        return itemId;
    }
}
