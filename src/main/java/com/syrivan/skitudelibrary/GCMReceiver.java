package com.syrivan.skitudelibrary;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * The GCM receiver of the manifest: the library's GCMIntentService is not in the app's package,
 * where the GCM receiver looks for it by default.
 */
public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getName();
    }
}
