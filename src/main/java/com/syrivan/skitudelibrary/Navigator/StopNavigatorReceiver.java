/*
 * Handles a broadcast by sending NavigatorService a start command that carries the "stop" order,
 * then posting NotificationStop on the default EventBus so that subscribers learn navigation
 * ended.
 */
package com.syrivan.skitudelibrary.Navigator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syrivan.skitudelibrary.EventBusEvents;

import org.greenrobot.eventbus.EventBus;

public class StopNavigatorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //Stop the navigation
        Log.i("Navigator", "OnReceive called");

        // Any received intent leads here; its action and extras are not read.
        Intent svc = new Intent(context, NavigatorService.class);
        svc.putExtra("order", "stop");
        context.startService(svc);

        //Notify subscribers that the navigation was stopped
        EventBus.getDefault().post(new EventBusEvents.NotificationStop(0));
    }

}
