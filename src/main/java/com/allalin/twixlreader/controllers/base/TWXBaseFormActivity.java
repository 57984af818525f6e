/*
 * Builds the shared layout of form screens in onCreate: a full-screen ScrollView around a vertical
 * LinearLayout, both light grey. Subclasses append rows through addView and the header,
 * description and spacer helpers, and the rows appear in the order of the calls. A subclass must
 * call super.onCreate before adding rows, because the container is created there.
 */
package com.allalin.twixlreader.controllers.base;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.views.form.TWXFormDescriptionLabel;
import com.allalin.twixlreader.views.form.TWXFormHeader;

/*!
 * @discussion Base class of the form screens (settings, report a problem): a scrolling vertical list of form rows.
 */
public class TWXBaseFormActivity extends TWXBaseActivity {

    /**
     * Created in onCreate. The add helpers fail with a NullPointerException if they run before
     * that.
     */
    private LinearLayout formContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(TWXColorKit.parseColor("#ECECEC"));

        formContainer = new LinearLayout(this);
        formContainer.setOrientation(LinearLayout.VERTICAL);
        formContainer.setBackgroundColor(TWXColorKit.parseColor("#ECECEC"));
        // The WRAP_CONTENT height lets the container grow with its rows, so the ScrollView scrolls
        // once the rows are taller than the screen.
        scrollView.addView(formContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // Form rows

    protected void addView(View view) {
        formContainer.addView(view);
    }

    protected void addHeader(@StringRes int titleResourceId) {
        addView(new TWXFormHeader(this, titleResourceId));
    }

    protected void addHeader(String titleText) {
        addView(new TWXFormHeader(this, titleText));
    }

    protected void addDescriptionLabel(@StringRes int titleResourceId) {
        addView(new TWXFormDescriptionLabel(this, titleResourceId));
    }

    protected void addDescriptionLabel(String titleText) {
        addView(new TWXFormDescriptionLabel(this, titleText));
    }

    protected void addSpacer() {
        View spacerView = new View(this);
        // A fixed 100 by 15 size, passed through TWXPixelKit with this activity as context. Its
        // height adds a vertical gap between groups of rows.
        spacerView.setLayoutParams(TWXPixelKit.layoutWithScaledSize(100, 15, this));
        addView(spacerView);
    }
}
