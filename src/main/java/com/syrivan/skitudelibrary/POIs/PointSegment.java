package com.syrivan.skitudelibrary.POIs;

/** A bare lat/lon point, the end of a segment. */
public class PointSegment {

    public double lat, lon;

    public PointSegment(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() { return lat; }

    public double getLon() { return lon; }
}
