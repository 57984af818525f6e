/*
 * Looks up a string resource, returning "Not found: " followed by the numeric id when the lookup
 * throws, for example for a missing id or a null context.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;
import android.support.annotation.StringRes;

public final class TWXTranslationKit {

    private TWXTranslationKit() {
    }

    public static String translate(Context context, @StringRes int resourceId) {
        String result;
        try {
            result = context.getResources().getString(resourceId);
        } catch (Exception e) {
            result = "Not found: " + resourceId;
        }
        return result;
    }
}
