/*
 * Checks a string against Android's standard email pattern, returning false for null or empty
 * input before matching.
 */
package com.allalin.twixlreader.shared.kits;

import android.text.TextUtils;
import android.util.Patterns;

public final class TWXMailKit {
    private TWXMailKit () { }

    public static boolean isValidEmail (CharSequence email) {
        if (TextUtils.isEmpty(email)) return false;
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
