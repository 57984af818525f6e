package com.allalin.twixlreader.views.form;

/*!
 * @discussion One option of a TWXFormRadioGroup: the key is the selected value, the value is the button text.
 */
public final class TWXFormRadioButtonOption {

    private String key;
    private String value;

    public TWXFormRadioButtonOption(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
