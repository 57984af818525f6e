/*
 * A vertical radio group for forms that builds one black-tinted button per option, showing each
 * option's value and reporting its key. The options list and the buttons array share their index,
 * so button i stands for option i, and selection is read and set through that index.
 */
package com.allalin.twixlreader.views.form;

import android.content.Context;
import android.graphics.Color;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXViewKit;

import java.util.List;

public final class TWXFormRadioGroup extends RadioGroup {
    List<TWXFormRadioButtonOption> options;
    RadioButton[] buttons;

    public TWXFormRadioGroup(Context context, List<TWXFormRadioButtonOption> options) {
        super(context);

        this.options = options;

        setBackgroundColor(Color.WHITE);
        this.setOrientation(RadioGroup.VERTICAL);
        TWXPixelKit.setScaledPadding(this, 15, 0, 15, 5, context);

        buttons = new RadioButton[options.size()];
        for (int i = 0; i < options.size(); ++i) {
            TWXFormRadioButtonOption option = options.get(i);
            RadioButton button = new RadioButton(context);
            button.setText(option.getValue());
            // Each button's id is its index in the options list.
            button.setId(i);
            button.setTextColor(Color.BLACK);
            // The first option starts checked, so a non-empty group opens with a selection; an
            // empty list builds no buttons at all.
            if (i == 0) {
                button.setChecked(true);
            }
            TWXPixelKit.setScaledPadding(button, 15, 5, 15, 5, context);
            TWXViewKit.setButtonTintColor(button, Color.BLACK);

            this.addView(button);

            buttons[i] = button;
        }
    }

    /**
     * Returns the option of the first checked button, or null when none is checked, as with an
     * empty list.
     */
    public TWXFormRadioButtonOption getSelectedOption() {
        for (int i = 0; i < buttons.length; ++i) {
            RadioButton button = buttons[i];
            if (button.isChecked()) {
                return options.get(i);
            }
        }
        return null;
    }

    public String getSelectedValue() {
        TWXFormRadioButtonOption option = getSelectedOption();
        // An empty string stands for no selection.
        return option != null ? option.getKey() : "";
    }

    /**
     * Keys are matched case-insensitively. With no match the current selection stays, and a null
     * value throws.
     */
    public void setSelectedValue(String value) {
        for (int i = 0; i < options.size(); ++i) {
            TWXFormRadioButtonOption option = options.get(i);
            if (value.equalsIgnoreCase(option.getKey())) {
                buttons[i].setChecked(true);
            }
        }
    }
}
