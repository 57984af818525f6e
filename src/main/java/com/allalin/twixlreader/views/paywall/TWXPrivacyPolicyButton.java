/*
 * A white button with a tinted label that, when clicked, opens the stored privacy policy URL for
 * the given project through the navigator. Label and URL are separate arguments, so the shown text
 * need not be the address.
 */
package com.allalin.twixlreader.views.paywall;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;

public class TWXPrivacyPolicyButton extends AppCompatButton implements View.OnClickListener {

    private Context ctx;
    private String privacyPolicyURL;
    private String projectID;
    

    /**
     * context builds the view and sizes its height; ctx is kept and passed to the navigator on
     * each click.
     */
    public TWXPrivacyPolicyButton(Context context, String privacyPolicy, String privacyPolicyURL, String projectId, Context ctx) {
        super(context);
        this.privacyPolicyURL = privacyPolicyURL;
        projectID = projectId;
        this.ctx = ctx;
        setOnClickListener(this);
        setHeight(TWXPixelKit.scaledPixel(TWXAppConstants.kButtonHeight, context));
        setBackgroundColor(Color.WHITE);
        setText(privacyPolicy);
        setTextColor(TWXColorKit.parseColor("007AFF"));
    }

    @Override
    public void onClick(View v) {
        TWXNavigator.navigateToURLString(privacyPolicyURL, projectID, ctx);
    }

}
