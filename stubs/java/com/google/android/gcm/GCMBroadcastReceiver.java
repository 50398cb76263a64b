// Stands in for the legacy GCM client library's com.google.android.gcm.GCMBroadcastReceiver: hands each GCM
// intent (RECEIVE / REGISTRATION) on to the app's intent service, by default <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
        setResult(android.app.Activity.RESULT_OK, null, null);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
