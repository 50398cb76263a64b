package com.syrivan.skitudelibrary.Geofencing;

/**
 * Defines geofence constants
 */
public final class GeofenceConstants {
    // Prevent this class from being instantiated
    private GeofenceConstants(){}

    /**
     *  Expiration in hours of the geofence
     */
    public static final long GEOFENCE_EXPIRATION_IN_HOURS = 1;

    /**
     * Expiration time in milliseconds
     */
    public static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS =
            GEOFENCE_EXPIRATION_IN_HOURS * 60 * 60 * 1000;

    /**
     * Geofence max Radius in meters
     */
    public static final float GEOFENCE_MAX_RADIUS_IN_METERS = 100.0f;
}
