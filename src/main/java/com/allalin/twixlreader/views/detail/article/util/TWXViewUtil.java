package com.allalin.twixlreader.views.detail.article.util;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class TWXViewUtil {

    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    /** Returns a view id that is not used yet (View.generateViewId, or its equivalent before API 17). */
    public static int getNextViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        for (;;) {
            int result = nextGeneratedId.get();
            // aapt-generated ids have the high byte set; stay below them
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (nextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
