/*
 * Listener for the events of a web view: loading start and finish, the received title, errors and
 * window closing, plus two hooks that return a boolean for URL loading and for requests to open a
 * new window.
 */
package com.allalin.twixlreader.callbacks;

import android.os.Message;
import android.webkit.WebView;

/**
 * Events of a TWXWebView
 */
public interface TWXCallbackWebView {
    void onReceivedTitle(String title);

    void onStartLoading();

    void onFinishedLoading();

    void onError(String error);

    void onCloseWindow();

    boolean shouldOverrideUrlLoading(WebView view, String url);

    boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);
}
