/*
 * A button that signs the user out of a project's entitlements, or opens the entitlements screen
 * when no token is stored. configureWithCollection must run before any click, because onClick
 * looks the project up by the id it stores. A click opens a Realm and, if the entitlement token is
 * non-empty, clears it inside a transaction and finishes the paywall activity with "OK".
 * Otherwise, if the project supports entitlements, it navigates to the entitlements screen. The
 * Realm is closed at the end of either path.
 */
package com.allalin.twixlreader.views.paywall;

import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.View;

import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.controllers.reader.TWXPaywallActivity;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.Realm;

public class TWXEntitlementsButton extends AppCompatButton implements View.OnClickListener {

    private TWXPaywallActivity activity;
    private String projectId;

    /**
     * The url argument is only used as the label text; the paywall activity is kept so a sign-out
     * can finish it.
     */
    public TWXEntitlementsButton(TWXPaywallActivity context, String url) {
        super(context);
        activity = context;
        setOnClickListener(this);
        setHeight(TWXPixelKit.scaledPixel(TWXAppConstants.kButtonHeight, context));
        setBackgroundColor(Color.WHITE);
        setTextColor(TWXColorKit.parseColor("007AFF"));
        setText(url);
    }

    public void configureWithCollection(String collectionID) {
        projectId = collectionID;
    }

    @Override
    public void onClick(View v) {
        Realm realm = Realm.getDefaultInstance();
        TWXProject project = TWXContentRepository.projectById(projectId, getContext(), realm);
        // Writing the empty string below makes this test false on the next click, so a second
        // click takes the else branch.
        if (!TextUtils.isEmpty(project.getEntitlementToken())) {
            realm.beginTransaction();
            project.setEntitlementToken("");
            TWXAnalytics.sharedAnalytics(getContext()).signoutFromProject(projectId);
            realm.commitTransaction();
            activity.finishWithMessage("OK");
        } else if (project.supportsEntitlements()) {
            TWXNavigator.navigateToEntitlementsForProject(project.getId(), false, activity);
        }
        TWXContentRepository.closeRealm(realm);
    }

}
