package com.syrivan.skitudelibrary.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrivan.skitudelibrary.SkitudeApplication;

/**
 * When the connection comes back, queues again the tracks and photos still waiting for upload.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SkitudeApplication app = SkitudeApplication.getInstance();
        if (app != null && Utils.isInternetActive(context)) {
            app.startUploadQueueIfNeeded();
        }
    }
}
