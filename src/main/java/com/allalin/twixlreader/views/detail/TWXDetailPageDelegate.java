/*
 * Callbacks a detail page sends to its host for navigation tools, the table of contents, sharing,
 * URL loading and swiping.
 */
package com.allalin.twixlreader.views.detail;

public interface TWXDetailPageDelegate {

    void onDetailPageShowNavigationTools();

    void onDetailPageHideNavigationTools();

    void onDetailPageToggleNavigationTools();

    void onDetailPageShowTOC();

    void onDetailPageShowShare();

    boolean onLoadURL(String url);

    void onDisableSwiping();

    void onResetSwiping();

}
