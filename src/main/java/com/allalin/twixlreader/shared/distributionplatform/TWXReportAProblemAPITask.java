/*
 * Submits a user problem report to the platform's "report-a-problem" API action, with the app log
 * attached, and reports the result to a completion callback. After the reachability check, the
 * queued task opens a Realm to look up the project's support address. It builds the form
 * parameters and posts them with OkHttp. The Realm is closed in a finally block, so it is released
 * on every path once opened.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.categories.TWXString;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class TWXReportAProblemAPITask extends TWXAPITask
{
    private TWXReportAProblemAPITask()
    {
    }

    /**
     * Unlike the other tasks, this method does not log its inputs; only the network and API
     * failures are logged.
     */
    public static void reportAProblem(final String emailAddress, final String problem, final String projectId, final Context context, final TWXCallbackCompletion completionCallback)
    {
        if (!TWXHttpKit.isReachable(context))
        {
            TWXLogger.error("Failed to report a problem, no network connection");
            // The offline error goes to the callback on the calling thread, and no Realm is
            // opened.
            runCompletionCallback(completionCallback, TWXTranslationKit.translate(context, R.string.error_no_network_connection));
            return;
        }

        TWXAPICallQueue.execute(new Runnable() {
            @Override
            public void run()
            {
                // The Realm is obtained inside the queued task, so it belongs to whichever thread
                // runs that task and must be closed there.
                Realm realm = Realm.getDefaultInstance();

                try {
                    TWXProject project = null;

                    // A null or empty projectId skips the lookup, which leaves project null and
                    // leads to the fallback address.
                    if (!TextUtils.isEmpty(projectId))
                    {
                        project = TWXContentRepository.projectById(projectId, context, realm);
                    }

                    String supportEmail = (project != null) ? project.getSupportEmail() : null;

                    // Fall back to the default support address when the project has none
                    if (TextUtils.isEmpty(supportEmail))
                    {
                        supportEmail = "support@helpdesk.example";
                    }

                    String subject = TWXTranslationKit.translate(context, R.string.report_a_problem_email_subject);

                    Map<String, String> additionalParameters = new HashMap();
                    additionalParameters.put("support_email", supportEmail);
                    // The email, report text and log each go through TWXString.safeEmptyString
                    // before being added to the map.
                    additionalParameters.put("email", TWXString.safeEmptyString(emailAddress));
                    additionalParameters.put("report_text", TWXString.safeEmptyString(problem));
                    // The whole text returned by TWXLogger.getLogText() is sent with each report.
                    additionalParameters.put("log", TWXString.safeEmptyString(TWXLogger.getLogText()));
                    // The subject is the app's full name in square brackets followed by the
                    // translated subject; for example, an app named "Reader" gives "[Reader] "
                    // plus that text.
                    additionalParameters.put("subject", "["+TWXReaderSettings.fullAppName(context)+"] "+subject);

                    final Map<String, String> parameters = TWXAPITask.apiParameters(context, additionalParameters);

                    String url = TWXAPITask.apiURLForAction("report-a-problem", context);

                    long startTime = System.currentTimeMillis();

                    OkHttpClient client = new OkHttpClient();

                    Request request = TWXHttpKit.postRequest(url, parameters, null, null);

                    Response response = client.newCall(request).execute();

                    TWXHttpKit.logHTTPRequest(request, parameters);

                    JSONObject responseJSON = new JSONObject(response.body().string());

                    // Even a 2xx reply counts as a failure if it carries an "error" field, but
                    // that case is not logged, unlike the non-2xx branch.
                    if (response.isSuccessful())
                    {
                        if (responseJSON.has("error"))
                        {
                            runCompletionCallback(completionCallback, responseJSON.getString("error"));
                        }
                        else
                        {
                            runCompletionCallback(completionCallback, null);
                        }
                    }
                    else
                    {
                        if (responseJSON.has("error"))
                        {
                            TWXLogger.error(responseJSON.getString("error"));
                            runCompletionCallback(completionCallback, responseJSON.getString("error"));
                        }
                        else
                        {
                            TWXLogger.error(response.message());
                            runCompletionCallback(completionCallback, response.message());
                        }
                    }

                    TWXHttpKit.logHttpStatistics(response, startTime);
                }
                catch (Exception e)
                {
                    TWXLogger.error("Failed to report a problem", e);
                    runCompletionCallback(completionCallback, "Failed to report a problem");
                }
                finally
                {
                    // Closing here also covers the case where Realm lookups or the HTTP call
                    // throw.
                    TWXContentRepository.closeRealm(realm);
                }
            }
        });
    }
}
