/*
 * Returns a light dialog theme id chosen by platform level: the Material minimum-width dialog
 * style from Lollipop on, otherwise the Holo light alert-dialog theme.
 */
package com.allalin.twixlreader.shared.kits;

import android.os.Build;

public final class TWXThemeKit {

    private TWXThemeKit() {
    }

    public static int dialogTheme() {
        int theme;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            theme = android.R.style.Theme_Material_Light_Dialog_MinWidth;
        } else {
            theme = android.app.AlertDialog.THEME_HOLO_LIGHT;
        }
        return theme;
    }
}
