package com.allalin.twixlreader.views.detail.article.uibase;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;

/**
 * Close button placed at the top-left corner of a popup, and moved inwards when the popup leaves
 * it no room.
 */
public class TWXCloseableUIView extends ImageView {

    int closeButtonDimension = getResources().getDimensionPixelSize(R.dimen.closeButtonDimension);
    int FULLSCREEN_MARGIN = 10;

    public TWXCloseableUIView(TWXDetailPageArticle twxDetailPageArticle, int popupx, int popupy, int popupw, int popuph, final int verticalOffset) {
        super(twxDetailPageArticle.getContext());

        //SET POSITION
        RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(closeButtonDimension, closeButtonDimension);

        int webpopupclose = R.mipmap.webpopupclose;

        Drawable drawable = twxDetailPageArticle.getContext().getResources().getDrawable(webpopupclose);
        setImageDrawable(drawable);
          // The detail page is the shared click listener for this view, and this tag marks the
          // view as the close button.
          setTag("closeview");
        setOnClickListener(twxDetailPageArticle);

        // Room left beside the popup. For example, width 1024, offsetX 0 and popup width 1000 give
        // 24, which is less than one button.
        int diffWidth = (int) (twxDetailPageArticle.width - twxDetailPageArticle.offsetX - popupw);
        int diffHeight = (int) (twxDetailPageArticle.height - twxDetailPageArticle.offsetY - popuph);

        // With no room on either side, the button sits at a fixed 10 px corner below
        // verticalOffset. Otherwise it is centred on the popup corner: a 40 px button and a popup
        // at 100,200 with zero offsets give margins 80,180.
        if (diffWidth < closeButtonDimension && diffHeight < closeButtonDimension) {
            //CHECK WHERE THE X BUTTON HAS TO BE PLACED (CLOSE BUTTON IS NOT VISIBLE IF WEBPOPUPVIEW RUNS ALONG SCREEN FULL SCREEN WIDTH AND HEIGHT)
            ivlp.setMargins(FULLSCREEN_MARGIN, FULLSCREEN_MARGIN + verticalOffset, 0, 0);
        } else if (diffWidth < closeButtonDimension) {
            //CHECK WHERE THE X BUTTON HAS TO BE PLACED (CLOSE BUTTON IS NOT VISIBLE IF WEBPOPUPVIEW RUNS ALONG SCREEN HORIZONTALLY)
            ivlp.setMargins(closeButtonDimension / 2, (int) (popupy + twxDetailPageArticle.offsetY) - closeButtonDimension, 0, 0);
        } else if (diffHeight < closeButtonDimension) {
            //CHECK WHERE THE X BUTTON HAS TO BE PLACED (CLOSE BUTTON IS NOT VISIBLE IF WEBPOPUPVIEW RUNS ALONG SCREEN VERTICALLY)
            ivlp.setMargins((int) (popupx + twxDetailPageArticle.offsetX) - closeButtonDimension, closeButtonDimension / 2, 0, 0);
        } else {
            //CHECK WHERE THE X BUTTON HAS TO BE PLACED (IMAGE SHOULD BE MOVED CLOSE BUTTON DIMENSION TO LEFT AND TOP)
            ivlp.setMargins((int) (popupx + twxDetailPageArticle.offsetX - closeButtonDimension / 2), (int) (popupy + twxDetailPageArticle.offsetY - closeButtonDimension / 2), 0, 0);
        }

        setLayoutParams(ivlp);
    }
}
