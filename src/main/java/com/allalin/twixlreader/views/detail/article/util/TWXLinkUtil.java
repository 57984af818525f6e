package com.allalin.twixlreader.views.detail.article.util;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ScrollView;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.uibase.articlescroll.TWXArticleScrollview;
import com.allalin.twixlreader.views.detail.article.uibase.longpage.TWXLongpageScrollview;

import java.util.Locale;

public class TWXLinkUtil {

    // region Public methods

    /**
     * Detects if the given URL contains any links that need to be handled.
     * Handleable links will be automatically processed.
     *
     * @param detailPageArticle The TWXDetailPageArticle on which to perform the action.
     * @param url               The URL to be checked and handled if necessary.
     * @return whether the given action was handled or not.
     */
    public static boolean detectLink(TWXDetailPageArticle detailPageArticle, String url) {
        boolean success = false;

        if (detailPageArticle != null && !TextUtils.isEmpty(url)) {
            // Always perform lowercase code here!
            String action = url.toLowerCase(Locale.ENGLISH);

            // Specific actions are tried before parameter actions, and the || stops at the first
            // match. Matching uses the lowercased URL, and that lowercased string is also what
            // gets handed on. Any case-sensitive part of the link, such as query values or file
            // names, therefore arrives lowercased.
            if (detectSpecificAction(detailPageArticle, action) || detectParameterActions(detailPageArticle, action)) {
                success = true;
            }
        }
        return success;
    }

    // endregion

    // region Private methods

    /**
     * Detect a specific action and handle it, when done return yes
     *
     * @param detailPageArticle The TWXDetailPageArticle on which to perform the action.
     * @param action            The action to perform
     * @return true if the action was recognised
     */
    private static boolean detectSpecificAction(TWXDetailPageArticle detailPageArticle, String action) {
        // A scheme-only action is handed to onLoadURL with the full URL and returns at once.
        // Everything else must equal one of the exact strings in the switch below.
        boolean success = false;

        ScrollView scrollview = getScrollView(detailPageArticle);

        // A parse failure is only logged. The action still goes through the exact-match switch.
        try {
            Uri uri = Uri.parse(action);
            if (uri.getScheme() != null) {

                if (uri.getScheme().equalsIgnoreCase("tp-collection")) {
                    detailPageArticle.onLoadURL(action);
                    return true;
                }

                if (uri.getScheme().equalsIgnoreCase("tp-navigate-up")) {
                    detailPageArticle.onLoadURL(action);
                    return true;
                }

                if (uri.getScheme().equalsIgnoreCase("tp-appstore-rating")) {
                    detailPageArticle.onLoadURL(action);
                    return true;
                }

                if (uri.getScheme().equalsIgnoreCase("tp-share")) {
                    detailPageArticle.onLoadURL(action);
                    return true;
                }
                if (uri.getScheme().equalsIgnoreCase("tp-search")) {
                    detailPageArticle.onLoadURL(action);
                    return true;
                }
                if (uri.getScheme().equalsIgnoreCase("tp-search")) {
                    detailPageArticle.onLoadURL(action);
                    return true;
                }

            }

        } catch (Exception e) {
            TWXLogger.error(e);
        }

        switch (action) {

            case "tp-next-article://show":
            case "tp-previous-article://show":
            case "tp-first-article://show":
            case "tp-last-article://show":
                detailPageArticle.onLoadURL(action);
                success = true;
                break;


            // A paged scroll view moves one page. A long page has no pages, so it moves to the
            // next article instead. The goto_* names are aliases of the tp-*-page links. If the
            // scroll view is neither type, nothing moves but the action still counts as handled.
            case "goto_next_page":
            case "tp-next-page://show":
                if (scrollview instanceof TWXArticleScrollview) {
                    ((TWXArticleScrollview) scrollview).next(true);
                }
                if (scrollview instanceof TWXLongpageScrollview) {
                    detailPageArticle.onLoadURL("tp-next-article://show");
                }
                success = true;
                break;

            // Mirror of the next-page case: a long page goes to the previous article.
            case "goto_previous_page":
            case "tp-previous-page://show":
                if (scrollview instanceof TWXArticleScrollview) {
                    ((TWXArticleScrollview) scrollview).previous(true);
                }
                if (scrollview instanceof TWXLongpageScrollview) {
                    detailPageArticle.onLoadURL("tp-previous-article://show");
                }
                success = true;
                break;

            // On a long page, first page means scrolling to the top. The same holds for the
            // article-top link below.
            case "goto_first_page":
            case "tp-first-page://show":
                if (scrollview instanceof TWXArticleScrollview) {
                    ((TWXArticleScrollview) scrollview).first();
                }
                if (scrollview instanceof TWXLongpageScrollview) {
                    ((TWXLongpageScrollview) scrollview).scrollToTop();
                }
                success = true;
                break;

            // On a long page, last page means scrolling to the bottom. The same holds for the
            // article-bottom link below.
            case "goto_last_page":
            case "tp-last-page://show":
                if (scrollview instanceof TWXArticleScrollview) {
                    ((TWXArticleScrollview) scrollview).last();
                }
                if (scrollview instanceof TWXLongpageScrollview) {
                    ((TWXLongpageScrollview) scrollview).scrollToBottom();
                }
                success = true;
                break;

            case "tp-article-top://show":
                if (scrollview instanceof TWXArticleScrollview) {
                    ((TWXArticleScrollview) scrollview).first();
                }
                if (scrollview instanceof TWXLongpageScrollview) {
                    ((TWXLongpageScrollview) scrollview).scrollToTop();
                }
                success = true;
                break;

            case "tp-article-bottom://show":
                if (scrollview instanceof TWXArticleScrollview) {
                    ((TWXArticleScrollview) scrollview).last();
                }
                if (scrollview instanceof TWXLongpageScrollview) {
                    ((TWXLongpageScrollview) scrollview).scrollToBottom();
                }
                success = true;
                break;

            case "tp-toolbar://toggle":
                detailPageArticle.onDetailPageToggleNavigationTools();
                success = true;
                break;

            case "tp-toolbar://hide":
                detailPageArticle.onDetailPageHideNavigationTools();
                success = true;
                break;

            case "tp-toolbar://show":
                detailPageArticle.onDetailPageShowNavigationTools();
                success = true;
                break;

            case "tp-toc://show":
                detailPageArticle.onDetailPageShowTOC();
                success = true;
                break;

            case "tp-share://show":
                detailPageArticle.onDetailPageShowShare();
                success = true;
                break;

            case "tp-bookmarks://show":
                //TODO Navigate to bookmarks detail page
                success = true;
                break;

            case "tp-store://show":
                //TODO Navigate to publisher store
                break;

            case "tp-history://back":
                //TODO Implement
                success = true;
                break;

            case "tp-background-music://pause":
                //TODO Implement
                break;

            case "tp-background-music://resume":
                //TODO Implement
                break;

            case "tp-bookmark://add":
                //TODO Implement
                break;

            case "tp-bookmark://remove":
                //TODO Implement

            default:
                break;
        }
        return success;
    }

    /**
     * Detect a parameter action and handle it, when done return yes
     *
     * @param detailPageArticle The TWXDetailPageArticle on which to perform the action.
     * @param action            The action to perform
     * @return true if the action was recognised
     */
    private static boolean detectParameterActions(TWXDetailPageArticle detailPageArticle, String action) {
        // Starts as true so the recognised schemes report handled. Only an unknown or missing
        // scheme resets it to false. The switch compares exact strings, and it works because the
        // action is already lowercased.
        boolean success = true;

        Uri uri = Uri.parse(action);
        if (uri != null && uri.getScheme() != null) {

            switch (uri.getScheme()) {

                // Both schemes pass the full URL, parameters included, to checkForTpPagelink.
                case "tp-pagelink":
                case "navto":
                    detailPageArticle.checkForTpPagelink(action);
                    break;

                case "tp-search":
                    //TODO Implement
                    break;

                default:
                    success = false;
            }

        } else {
            success = false;
        }

        return success;
    }

    /**
     * Get the scroll view on which to apply any actions and commands.
     *
     * @param tWXDetailPageArticle The TWXDetailPageArticle on which to perform the action.
     * @return The ArticleScrollview or the LongpageScrollview
     */
    private static ScrollView getScrollView(TWXDetailPageArticle tWXDetailPageArticle) {
        return tWXDetailPageArticle.getScrollView();
    }

    // endregion
}
