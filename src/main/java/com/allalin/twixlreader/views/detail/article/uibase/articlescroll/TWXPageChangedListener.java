package com.allalin.twixlreader.views.detail.article.uibase.articlescroll;

/**
 * Callback for the PageChangedListener-pattern, notified by
 * {TWXArticleScrollview} when the active page changes
 */
public interface TWXPageChangedListener {

    /**
     * Receives the zero-based index of the page the view settled on after a swipe.
     */
    void onPageChanged(int index);
}
