/*
 * Builds a report-a-problem form from an email field, a multi-line description field and a send
 * button, using the base form activity's add helpers. The email is prefilled from the last value
 * stored in preferences, and when the activity is recreated both fields are restored from the
 * saved state. Sending validates the input, stores the email, and calls the report API task with
 * the intent's project id. An error is shown as an alert, while success shows a thanks message
 * whose callback finishes the activity.
 */
package com.allalin.twixlreader.controllers.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.controllers.base.TWXBaseFormActivity;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXReportAProblemAPITask;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXMailKit;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.views.base.TWXProgressHUD;
import com.allalin.twixlreader.views.form.TWXFormButton;
import com.allalin.twixlreader.views.form.TWXFormEditText;
import com.allalin.twixlreader.views.form.TWXFormEmailEditText;

public final class TWXReportAProblemActivity extends TWXBaseFormActivity {

    // private interface properties

    private TWXFormEmailEditText emailAddressView;
    /**
     * Both fields are kept so the click handler and onSaveInstanceState can read their text.
     */
    private TWXFormEditText problemDescriptionView;

    // lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String projectId = getIntent().getStringExtra("projectId");
        setBarTitle(R.string.report_a_problem_title);
        configureWithProjectId(projectId, true);

        addHeader(R.string.report_a_problem_your_email);

        emailAddressView = new TWXFormEmailEditText(this, "");
        addView(emailAddressView);

        addHeader(R.string.report_a_problem_enter_problem_description);

        problemDescriptionView = new TWXFormEditText(this, "");
        problemDescriptionView.setSingleLine(false);
        problemDescriptionView.setLines(5);
        // Combining the text class with the multi-line flag lets the description take line breaks
        // across its five visible lines.
        problemDescriptionView.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        addView(problemDescriptionView);

        addSpacer();

        TWXFormButton sendButton = new TWXFormButton(this, R.string.report_a_problem_report_button_title);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailAddress = emailAddressView.getText().toString();
                String problemDescription = problemDescriptionView.getText().toString();
                sendProblemReport(emailAddress, problemDescription);
            }
        });
        addView(sendButton);

        addSpacer();

        // The last stored email prefills the field; when nothing is stored the field stays blank.
        String previousEmailAddress = TWXPreferences.lastReportAProblemEmail(context);
        if (!TextUtils.isEmpty(previousEmailAddress)) {
            emailAddressView.setText(previousEmailAddress);
        }

        // Saved state is applied after the prefill, so a recreated activity shows what was typed
        // rather than the stored email.
        if (savedInstanceState != null) {
            CharSequence savedEmailAddress = savedInstanceState.getCharSequence("emailAddress");
            emailAddressView.setText(savedEmailAddress);
            CharSequence savedProblemDescription = savedInstanceState.getCharSequence("problemDescription");
            problemDescriptionView.setText(savedProblemDescription);
        }

        // Runs last, so focus follows the final email text, whether it came from the prefill or
        // the saved state.
        actionResetForm();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The field texts are stored under the keys that onCreate reads back on recreation.
        outState.putCharSequence("emailAddress", emailAddressView.getText());
        outState.putCharSequence("problemDescription", problemDescriptionView.getText());
    }

    // private interface (actions)

    private void actionResetForm() {
        // Focus goes to the email field when it is empty; otherwise it goes straight to the
        // description.
        if (TextUtils.isEmpty(emailAddressView.getText())) {
            emailAddressView.focus();
        } else {
            problemDescriptionView.focus();
        }
    }

    private void sendProblemReport(String emailAddress, String problemDescription) {
        // Only the first failing check is shown, in this order: empty email, invalid email, empty
        // description. Nothing is sent unless all three pass.
        if (TextUtils.isEmpty(emailAddress)) {
            TWXAlerter.showError(R.string.report_a_problem_error_email_address_empty, context);
        } else if (!TWXMailKit.isValidEmail(emailAddress)) {
            TWXAlerter.showError(R.string.report_a_problem_error_email_address_invalid, context);
        } else if (TextUtils.isEmpty(problemDescription)) {
            TWXAlerter.showError(R.string.report_a_problem_error_description_empty, context);
        } else {
            TWXLogger.info("Reporting a problem: " + emailAddress);

            // Keep the e-mail address (and only the e-mail address) for prefilling on next start
            TWXPreferences.setLastReportAProblemEmail(emailAddress, context);

            // The HUD stays up until the completion callback dismisses it, whether the report
            // fails or succeeds.
            TWXProgressHUD.showMessage(R.string.report_a_problem_sending_report, context);

            // The project id is read again from the intent and is null if the extra was not
            // supplied.
            String projectId = getIntent().getStringExtra("projectId");
            TWXReportAProblemAPITask.reportAProblem(emailAddress, problemDescription, projectId, context, new TWXCallbackCompletion() {
                @Override
                public void complete(String error) {
                    TWXProgressHUD.dismiss();
                    // A null or empty error means success; a non-empty error is shown as the alert
                    // text itself.
                    if (!TextUtils.isEmpty(error)) {
                        TWXAlerter.showError(error, context, null);
                    } else {
                        TWXAlerter.showMessage(R.string.report_a_problem_thanks, context, new TWXCallback() {
                            @Override
                            public void callback() {
                                // The activity closes only from the thanks message's callback;
                                // after an error it stays open with the entered text.
                                finish();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return TWXActivityKit.onOptionsItemSelected(this, item, null, null);
    }
}
