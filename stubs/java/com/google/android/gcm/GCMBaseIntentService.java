// Stands in for the legacy GCM client library's com.google.android.gcm.GCMBaseIntentService: hands the GCM intents
// it is started with (com.google.android.c2dm.intent.RECEIVE / REGISTRATION) to the subclass's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected String[] getSenderIds(Context context) {
        throw new IllegalStateException("sender id not set on constructor");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        // Every RECEIVE intent goes to onMessage, even a deleted-messages notice, which the GCM
        // library sends to onDeletedMessages.
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            // Every error goes straight to onError, with no retry, and no registration id is
            // stored, unlike the GCM library.
            if (error != null) onError(context, error);
            else if (unregistered != null) onUnregistered(context, unregistered);
            else onRegistered(context, intent.getStringExtra("registration_id"));
        }
    }
}
