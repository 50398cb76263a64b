package com.syrivan.skitudelibrary.Geofencing;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Point-in-polygon test for the polygon geofences.
 */
public class PoligonGeofenceHelper {

    /**
     * Ray casting: counts how many polygon edges a ray from the point crosses. False for a null
     * or empty polygon.
     */
    public static boolean pointIsInRegion(double lat, double lon, ArrayList<LatLng> polygon) {
        if (polygon == null || polygon.size() < 3) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            LatLng a = polygon.get(i);
            LatLng b = polygon.get(j);
            if ((a.latitude > lat) != (b.latitude > lat)
                    && lon < (b.longitude - a.longitude) * (lat - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }
}
