/*
 * Mutable holder for one stored track point used for drawing: a subtrack id, a map position, a
 * pause flag and an altitude as a float. Fields stay 0, null or false until their setters are
 * called.
 */
package com.syrivan.skitudelibrary.TrackingActivities;

import com.google.android.gms.maps.model.LatLng;

/** A stored track point for drawing: subtrack id, position, pause flag and altitude. */
public class PointTrack {

    private int id;
    private LatLng latLng;
    private boolean pause;
    private float altitude;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public LatLng getLatLng() { return latLng; }
    public void setLatLng(LatLng latLng) { this.latLng = latLng; }

    public boolean isPause() { return pause; }
    public void setPause(boolean pause) { this.pause = pause; }

    public float getAltitude() { return altitude; }
    public void setAltitude(float altitude) { this.altitude = altitude; }
}
