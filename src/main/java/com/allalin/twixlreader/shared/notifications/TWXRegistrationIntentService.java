/*
 * Fetches a push token for the sender id held in the google_app_id resource and hands a non-empty
 * token to TWXRegisterAPITask.registerDevice. The work runs on a Needle background thread.
 */
package com.allalin.twixlreader.shared.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXRegisterAPITask;

import needle.Needle;

public final class TWXRegistrationIntentService extends IntentService {

    public TWXRegistrationIntentService() {
        super("TWXRegistrationIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Kept in a local because inside the anonymous Runnable, this would denote the Runnable,
        // not the service.
        final TWXRegistrationIntentService service = this;
        final Runnable theTask = new Runnable() {
            public void run() {
                try {
                    String pushSenderID = getResources().getString(R.string.google_app_id);
                    if (!TextUtils.isEmpty(pushSenderID)) {
                        TWXLogger.warn("Requesting push token received");

                        InstanceID instanceID = InstanceID.getInstance(service);
                        // getToken is a blocking network call. Any exception it throws is caught
                        // below and only logged, so no registration happens for this refresh.
                        String token = instanceID.getToken(pushSenderID, "GCM", null);

                        if (!TextUtils.isEmpty(token)) {
                            TWXRegisterAPITask.registerDevice(token, service);
                        } else {
                            TWXLogger.warn("No push token received");
                        }
                    }

                } catch (Exception ex) {
                    TWXLogger.error(ex);
                }
            }
        };

        Needle.onBackgroundThread().execute(theTask);
    }
}
