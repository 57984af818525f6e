/*
 * Shows a full-screen error view made of a translated title, the message from the intent extra
 * errorMessage and a translated retry button. Retry starts TWXMainActivity in a new task and
 * finishes this activity, so the app starts again from its main screen.
 */
package com.allalin.twixlreader.controllers.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXMainActivity;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.views.error.TWXErrorWithButtonView;

/*!
 * @discussion Shown when the app failed to start: the error message and a retry button that starts the app again.
 */
public final class TWXErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is null when the launching intent set no errorMessage extra, and it is passed to
        // the view as it is.
        String errorMessage = getIntent().getStringExtra("errorMessage");

        TWXErrorWithButtonView errorView = new TWXErrorWithButtonView(this,
                TWXTranslationKit.translate(this, R.string.error_view_title),
                errorMessage,
                TWXTranslationKit.translate(this, R.string.error_view_retry),
                new TWXCallback() {
                    @Override
                    public void callback() {
                        Intent intent = new Intent(TWXErrorActivity.this, TWXMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // Finishing removes the error screen, so pressing back from the restarted
                        // app does not return to it.
                        finish();
                    }
                });

        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        setContentView(errorView, lParams);
    }
}
