/*
 * Keeps timed-route state in static fields, so the whole process shares one copy. QrScan and
 * RouteTrackingService set the countdown and finish flags, and nothing in this class clears them,
 * so whoever reads a flag must reset it. The flags are volatile so writes on one thread are seen
 * on others. The geofence accessors are synchronized, while routeId and lastAudioPlayed are plain
 * fields.
 */
package com.syrivan.skitudelibrary.Routes;

import com.syrivan.skitudelibrary.Geofencing.PoligonGeofence;

import java.util.ArrayList;

/**
 * State of the timed route shared by the route map, the QR scanner and the route tracking
 * service.
 */
public class RouteMapGlobalvariables {

    private static volatile boolean countdownEnabled = false;
    private static volatile boolean routeFinished = false;
    private static volatile boolean endedWithGeofence = false;
    /**
     * Stays 0 until setRouteId is called.
     */
    private static int routeId = 0;
    /**
     * Starts empty, and setGeofenceArray turns null into an empty list, so readers can iterate
     * without a null check. The getter hands out the shared list itself, so the lock does not
     * cover the iteration that follows.
     */
    private static ArrayList<PoligonGeofence> geofenceArray = new ArrayList<>();
    private static String lastAudioPlayed = "";

    public static boolean isCountdownEnabled() {
        return countdownEnabled;
    }

    public static void setCountdownEnabled(boolean countdownEnabled) {
        RouteMapGlobalvariables.countdownEnabled = countdownEnabled;
    }

    public static boolean isRouteFinished() {
        return routeFinished;
    }

    public static void setRouteFinished(boolean routeFinished) {
        RouteMapGlobalvariables.routeFinished = routeFinished;
    }

    public static boolean isEndedWithGeofence() {
        return endedWithGeofence;
    }

    public static void setEndedWithGeofence(boolean endedWithGeofence) {
        RouteMapGlobalvariables.endedWithGeofence = endedWithGeofence;
    }

    public static int getRouteId() {
        return routeId;
    }

    public static void setRouteId(int routeId) {
        RouteMapGlobalvariables.routeId = routeId;
    }

    public static synchronized ArrayList<PoligonGeofence> getGeofenceArray() {
        return geofenceArray;
    }

    public static synchronized void setGeofenceArray(ArrayList<PoligonGeofence> geofenceArray) {
        RouteMapGlobalvariables.geofenceArray = geofenceArray != null ? geofenceArray : new ArrayList<PoligonGeofence>();
    }

    public static void setLastAudioPlayed(String lastAudioPlayed) {
        RouteMapGlobalvariables.lastAudioPlayed = lastAudioPlayed;
    }
}
