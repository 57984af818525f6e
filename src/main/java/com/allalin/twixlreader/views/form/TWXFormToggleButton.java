/*
 * A white, padded form row that holds one black-tinted checkbox whose text is the title. Click
 * handling and checked state are passed straight through to that checkbox, so callers use the row
 * as a toggle.
 */
package com.allalin.twixlreader.views.form;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.kits.TWXViewKit;

public final class TWXFormToggleButton extends RelativeLayout {
    private CheckBox checkBox;

    public TWXFormToggleButton(Context context, @StringRes int titleResourceId) {
        this(context, TWXTranslationKit.translate(context, titleResourceId));
    }

    public TWXFormToggleButton(Context context, String titleText) {
        super(context);

        this.setBackgroundColor(Color.WHITE);
        TWXPixelKit.setScaledPadding(this, 15, 5, 15, 5, context);

        checkBox = new CheckBox(context);
        checkBox.setText(titleText);
        checkBox.setTextColor(Color.BLACK);

        TWXViewKit.setButtonTintColor(checkBox, Color.BLACK);

        addView(checkBox);
    }

    /**
     * The listener is set on the checkbox, not on this layout, so taps on the row's padding
     * outside the checkbox do not trigger it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        checkBox.setOnClickListener(onClickListener);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Changes the checkbox state directly; no click happens, so a listener set through
     * setOnClickListener is not called.
     */
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

}
