/*
 * A full-size white panel that shows one centered text message. A vertical LinearLayout is
 * centered in this RelativeLayout and holds a single label. configureWithMessage replaces only the
 * label's text. configureWithCollection first resets the colors to black on white. It then applies
 * the text and background colors of the collection's style when that collection and style can be
 * read from Realm.
 */
package com.allalin.twixlreader.views.info;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.views.base.TWXLabel;

import io.realm.Realm;

public final class TWXInfoView extends RelativeLayout {

    private TWXLabel descriptionLabel;

    /**
     * The string resource is translated first and handed to the String constructor, so both
     * constructors build the same view.
     */
    public TWXInfoView(Context context, @StringRes int descriptionId) {
        this(context, TWXTranslationKit.translate(context, descriptionId));
    }

    public TWXInfoView(Context context, String description) {
        super(context);

        setBackgroundColor(Color.WHITE);

        LinearLayout containerLayout = new LinearLayout(context);
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerLayout.setLayoutParams(containerLayoutParams);

        RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The container wraps its content and is centered on both axes, so the label sits in the
        // middle of this view whatever its size.
        paramsTitle.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(containerLayout, paramsTitle);

        if (TWXDeviceKit.isTablet(context)) {

        }

        descriptionLabel = new TWXLabel(context, description);
        descriptionLabel.setId(R.id.my_description);
        descriptionLabel.setTextColor(Color.BLACK);
        descriptionLabel.setGravity(Gravity.CENTER);
        // Padding of 20 is added above and below the label and scaled by TWXPixelKit; the left and
        // right padding stay 0.
        TWXPixelKit.setScaledPadding(descriptionLabel, 0, 20, 0, 20, context);
        containerLayout.addView(descriptionLabel);
    }

    /**
     * Only the text changes here; colors set earlier by configureWithCollection stay as they are.
     */
    public void configureWithMessage(String error) {
        descriptionLabel.setText(error);
    }

    public void configureWithCollection(String collectionId, Context context) {
        // Defaults are applied first so that colors from an earlier collection do not carry over
        // when the id is null, no collection is found, or it has no style.
        configureWithDefaults(context);
        if(collectionId != null) {
            // The default Realm instance is opened here and passed to the lookup. It is closed
            // below whether or not a collection was found, but only when no exception is thrown in
            // between.
            Realm realm = Realm.getDefaultInstance();
            TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
            if (collection != null) {
                TWXCollectionStyle style = collection.getCollectionStyle();
                if(style != null) {
                    // Both color strings come from the style and are converted by
                    // TWXColorKit.parseColor before being applied.
                    descriptionLabel.setTextColor(TWXColorKit.parseColor(style.getTextColor()));
                    setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
                }
            }
            TWXContentRepository.closeRealm(realm);
        }
    }

    private void configureWithDefaults(Context context) {
        descriptionLabel.setTextColor(Color.BLACK);
        setBackgroundColor(Color.WHITE);
    }
}
