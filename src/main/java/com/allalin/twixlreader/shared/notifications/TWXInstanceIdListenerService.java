/*
 * When the instance ID token is refreshed, starts TWXRegistrationIntentService to fetch a new
 * token and register it again.
 */
package com.allalin.twixlreader.shared.notifications;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public final class TWXInstanceIdListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, TWXRegistrationIntentService.class);
        startService(intent);
    }
}
