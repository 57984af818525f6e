/*
 * Enables or disables a menu item, dimming its icon to alpha 80 of 255 when disabled and restoring
 * 255 when enabled; the item needs an icon.
 */
package com.allalin.twixlreader.shared.kits;

import android.view.MenuItem;

public final class TWXMenuItemKit {
    private TWXMenuItemKit() { }

    public static void setEnabled(MenuItem menuItem, boolean isEnabled) {
        menuItem.setEnabled(isEnabled);
        if (isEnabled) {
            menuItem.getIcon().setAlpha(255);
        } else {
            menuItem.getIcon().setAlpha(80);
        }
    }
}
