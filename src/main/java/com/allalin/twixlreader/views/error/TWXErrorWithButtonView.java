/*
 * Error screen: a white view that centers a vertical stack holding a title, a description and,
 * when button text is given, a button that reports clicks to a callback. Text comes either from
 * string resources, translated first, or directly as strings. configureWithError swaps only the
 * description text. configureWithCollection first resets to the default black-on-white colors,
 * then recolors the view from a collection's style and its project's tint color, read from Realm.
 */
package com.allalin.twixlreader.views.error;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.base.TWXButton;
import com.allalin.twixlreader.views.base.TWXLabel;

import io.realm.Realm;

import needle.Needle;

public final class TWXErrorWithButtonView extends RelativeLayout {
    private TWXLabel titleLabel;
    private TWXLabel descriptionLabel;
    /**
     * Stays null when the button text is empty, so every later use checks it first.
     */
    private TWXButton refreshButton;

    public TWXErrorWithButtonView(Context context, @StringRes int titleResourceId, @StringRes int descriptionResourceId, @StringRes int buttonResourceId, final TWXCallback completionCallback) {
        this(context, TWXTranslationKit.translate(context, titleResourceId), TWXTranslationKit.translate(context, descriptionResourceId), TWXTranslationKit.translate(context, buttonResourceId), completionCallback);
    }

    public TWXErrorWithButtonView(Context context, String titleText, String descriptionText, String buttonText, final TWXCallback completionCallback) {
        super(context);

        setBackgroundColor(Color.WHITE);

        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapper.setLayoutParams(wrapperParams);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The wrapper is sized to its content and centered, so short texts sit in the middle of
        // the view.
        params.addRule(CENTER_IN_PARENT);
        addView(wrapper, params);

        /*
          Label: error title
         */
        float multiplier = TWXDeviceKit.isTablet(context) ? 2.0F : 1.5F;
        titleLabel = new TWXLabel(context, titleText);
        titleLabel.setId(R.id.my_title);
        titleLabel.setTextSize(TWXFontKit.kDefaultTitleFontSize * multiplier);
        titleLabel.setTextColor(Color.BLACK);
        titleLabel.setGravity(Gravity.CENTER);
        TWXPixelKit.setScaledPadding(titleLabel, 0, 20, 0, 10, context);
        wrapper.addView(titleLabel);

        /*
          Label: error description
         */
        descriptionLabel = new TWXLabel(context, descriptionText);
        descriptionLabel.setId(R.id.my_description);
        descriptionLabel.setTextColor(Color.BLACK);
        descriptionLabel.setGravity(Gravity.CENTER);
        TWXPixelKit.setScaledPadding(descriptionLabel, 0, 20, 0, 20, context);
        wrapper.addView(descriptionLabel);

        /*
          Refresh button
         */
        if (!TextUtils.isEmpty(buttonText)) {
            refreshButton = new TWXButton(context, buttonText);
            refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback is handed to Needle's main-thread executor, and a null callback
                    // makes the click do nothing.
                    Needle.onMainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (completionCallback != null) {
                                completionCallback.callback();
                            }
                        }
                    });
                }
            });
            wrapper.addView(refreshButton);
        }
    }

    /**
     * Changes only the description; the title and colors stay as they are.
     */
    public void configureWithError(String errorMessage) {
        descriptionLabel.setText(errorMessage);
    }

    public void configureWithCollection(String collectionId, Context context) {
        // Defaults are applied first so colors from an earlier collection do not linger when the
        // id is null or the new collection has no style or project.
        configureWithDefaults(context);

        if (collectionId != null) {

            // The Realm is opened only for a non-null id. It is closed after the lookup whether or
            // not the collection was found, and the style and project are read while it is still
            // open.
            Realm realm = Realm.getDefaultInstance();

            TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
            if (collection != null) {

                TWXCollectionStyle style = collection.getCollectionStyle();
                if (style != null) {
                    // Title and description share the style's text color.
                    titleLabel.setTextColor(TWXColorKit.parseColor(style.getTextColor()));
                    descriptionLabel.setTextColor(TWXColorKit.parseColor(style.getTextColor()));
                    setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
                }

                TWXProject project = collection.getProject();
                // The button takes the project's app tint only if both the button and the project
                // exist; otherwise it keeps the reader-wide tint set by the defaults.
                if (refreshButton != null && project != null) {
                    refreshButton.setTextColor(TWXColorKit.parseColor(project.getAppTintColor()));
                }
            }

            TWXContentRepository.closeRealm(realm);
        }
    }

    /**
     * Resets to black text on white, with the button, if any, in the app tint from reader
     * settings.
     */
    private void configureWithDefaults(Context context) {
        titleLabel.setTextColor(Color.BLACK);
        descriptionLabel.setTextColor(Color.BLACK);
        if (refreshButton != null) {
            refreshButton.setTextColor(TWXReaderSettings.appTintColor(context));
        }
        setBackgroundColor(Color.WHITE);
    }
}
