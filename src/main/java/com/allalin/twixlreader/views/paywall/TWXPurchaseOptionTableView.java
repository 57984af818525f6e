/*
 * A list view with no divider drawable and zero divider height, so purchase rows sit flush.
 */
package com.allalin.twixlreader.views.paywall;

import android.content.Context;
import android.widget.ListView;

public class TWXPurchaseOptionTableView extends ListView {
    public TWXPurchaseOptionTableView(Context context) {
        super(context);
        setDivider(null);
        setDividerHeight(0);
    }
}
