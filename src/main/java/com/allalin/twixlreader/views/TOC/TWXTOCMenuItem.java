/*
 * Holds one table-of-contents row: title, subtitle, thumbnail URL and content item id. They are
 * set only in the constructor and read back through getters by the menu adapter.
 */
package com.allalin.twixlreader.views.TOC;

public final class TWXTOCMenuItem {
    private String title;
    private String subtitle;
    private String imageUrl;
    private String contentItemId;

    public TWXTOCMenuItem(String title, String subTitle, String imageUrl, String contentItemId) {
        this.title = title;
        this.subtitle = subTitle;
        this.imageUrl = imageUrl;
        this.contentItemId = contentItemId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() { return subtitle; }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getContentItemId() {
        return contentItemId;
    }
}
