/*
 * Answers three yes/no questions about connectivity. Each reads the system state at the moment of
 * the call and caches nothing.
 */
package com.syrivan.skitudelibrary.Utils;

import android.content.Context;
import android.location.LocationManager;

/**
 * Network and location-provider state checks.
 */
public class Connections {

    /**
     * Passes the call to Utils.isInternetActive, so any change to that check changes this one as
     * well.
     */
    public static boolean isOnline(Context context) {
        return Utils.isInternetActive(context);
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A null LocationManager reads as disabled rather than throwing.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True when the GPS or the network location provider is on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
