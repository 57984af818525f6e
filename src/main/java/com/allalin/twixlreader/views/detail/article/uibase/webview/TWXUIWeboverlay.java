/*
 * Builds a popup web overlay on an article page. It scales the action's popup rectangle by the
 * page scale and places the web view's frame there, with a close control on top. The container
 * covers the whole page and is shifted down by the long-page offset. Building it also registers
 * the web view on the page, marks the overlay as shown and turns off paging, so a page that
 * creates one must restore those states when closing it.
 */
package com.allalin.twixlreader.views.detail.article.uibase.webview;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.TWXDetailScrollView;
import com.allalin.twixlreader.views.detail.article.model.TWXAction;
import com.allalin.twixlreader.views.detail.article.model.TWXWebviewer;
import com.allalin.twixlreader.views.detail.article.uibase.TWXCloseableUIView;
import com.allalin.twixlreader.views.detail.article.util.TWXUtil;

public class TWXUIWeboverlay extends RelativeLayout  {
    TWXTMWeboverlayWebview wv;
    ScrollView scrollview;
    TWXCloseableUIView closeview;

    public TWXUIWeboverlay(Context context, TWXDetailPageArticle twxDetailPageArticle, TWXAction action, boolean isLongpage, int longpageOffset) {
        super(context);
        scrollview = twxDetailPageArticle.getScrollView();
        twxDetailPageArticle.getResources();
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(TWXTranslationKit.translate(context, R.string.loading));
        progressDialog.setCancelable(true);

        // Action coordinates are in page units and are scaled to pixels, with truncation; for
        // example, scale 1.5 and popupX 15 gives 22.
        int popupx = (int) (twxDetailPageArticle.scale * action.getPopupX());
        int popupy = (int) (twxDetailPageArticle.scale * action.getPopupY());
        int popupw = (int)(twxDetailPageArticle.scale * action.getPopupW());
        int popuph = (int)(twxDetailPageArticle.scale * action.getPopupH());

        // A popup at origin 0,0 fills the whole page, whatever width and height the action gives.
        // Any value under 1 after scaling also truncates to 0.
        if (popupx==0 && popupy==0)
        {
            popupw = (int)twxDetailPageArticle.width;
            popuph = (int)twxDetailPageArticle.height;
        }
        closeview = new TWXCloseableUIView(twxDetailPageArticle,popupx,popupy,popupw,popuph,0);

        TWXWebviewer webviewer_object = new TWXWebviewer();

        webviewer_object.setUserInteractionAllowed(true);
        wv = new TWXTMWeboverlayWebview(twxDetailPageArticle.getContext(), twxDetailPageArticle, webviewer_object, action, progressDialog,closeview,twxDetailPageArticle.mCustomViewContainer);
        twxDetailPageArticle.mWeboverlay = wv;
        RelativeLayout.LayoutParams containerparams =  new RelativeLayout.LayoutParams((int)(twxDetailPageArticle.width), (int)(twxDetailPageArticle.height));
        containerparams.setMargins(0, longpageOffset, 0, 0);

        // An empty colour string falls back to white at alpha 125 of 255, about half transparent.
        if (action.getBackgroundColor().equals("")) {
            setBackgroundColor(Color.argb(125,255,255,255));
        } else {
            setBackgroundColor(TWXUtil.getColorFromStringWithOpacity(action.getBackgroundColor(),action.getBackgroundOpacity()));
        }

        LayoutParams lp = new LayoutParams(popupw, popuph);
        lp.setMargins(popupx, popupy, 0, 0);
        addView(wv.getLayout(), lp);
        addView(closeview);

        setLayoutParams(containerparams);
        twxDetailPageArticle.isWeboverlayShown = true;
        // Paging is only disabled when the pager is found in the activity.
        TWXDetailScrollView twxDetailScrollView = (TWXDetailScrollView) twxDetailPageArticle.getActivity().findViewById(R.id.my_viewpager);
        if(twxDetailScrollView!=null)
        {
            twxDetailScrollView.setPagingEnabled(false);
        }
    }

    /**
     * Loading a blank page replaces the shown content. The views and the page's overlay flags are
     * left unchanged.
     */
    public void cleanup() {
        if (wv != null) {
            wv.loadUrl("about:blank");
        }
    }

}
