/*
 * Holds a scrollable's interactive children and releases them on cleanup. cleanup walks the direct
 * children: image views lose their bitmap, multistate flippers run their own cleanUp, and web
 * views are unloaded only at one fixed depth, FrameLayout inside FrameLayout inside LinearLayout
 * inside FrameLayout. Afterwards every child is removed.
 */
package com.allalin.twixlreader.views.detail.article.uibase.scrollable;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.views.detail.article.uibase.multistate.TWXMultistateViewFlipper;
import com.allalin.twixlreader.views.detail.article.uibase.webview.TWXUIWebview;

public class TWXScrollableInteractiveContainer extends RelativeLayout {
    public TWXScrollableInteractiveContainer(Context c) {
        super(c);
    }

    public void cleanup() {
        View v;
        FrameLayout rl;
        for (int i=0;i<this.getChildCount();i++) {
            v = this.getChildAt(i);
            if ( v instanceof ImageView) {
                ((ImageView)v).setImageBitmap(null);
            }
            else if (v instanceof TWXMultistateViewFlipper) {
                ((TWXMultistateViewFlipper)v).cleanUp();
            }
            else if ( v instanceof FrameLayout) {
                rl = (FrameLayout) v;
                for (int j=0;j<rl.getChildCount();j++) {
                    if (rl.getChildAt(j) instanceof FrameLayout) {

                        FrameLayout r2 = (FrameLayout) rl.getChildAt(j);

                        for (int k=0;k<r2.getChildCount();k++) {
                            if (r2.getChildAt(k) instanceof LinearLayout) {

                                LinearLayout l = (LinearLayout) r2.getChildAt(k);

                                for (int ii=0;ii<l.getChildCount();ii++) {

                                    if (l.getChildAt(ii) instanceof FrameLayout) {

                                        FrameLayout r3 = (FrameLayout) l.getChildAt(ii);

                                        for (int h=0;h<r3.getChildCount();h++) {

                                            //will need to handle webviewers kind of like movies
                                            if (r3.getChildAt(h) instanceof  TWXUIWebview) {
                                                ((TWXUIWebview) r3.getChildAt(h)).unloadWebview();
                                            }

                                        }

                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        // Removal comes last so children are still attached while their resources are released.
        this.removeAllViews();

    }
}
