/*
 * Turns a location fix into a value object and writes it as one row of the points table in the
 * tracking database. A pair of static fields, shared by every Point, remembers the last saved
 * point so the one saved before it can be read back. Calls to save must come in recording order,
 * because each call shifts that pair.
 */
package com.syrivan.skitudelibrary.TrackingTypes;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeTracking;

/** A recorded fix; save() writes it to the points table. */
public class Point {

    /** Steps that bring an older points table up to date. */
    public static final class Points {
        /**
         * Existing rows get pause 0 from the column default.
         */
        public static final String[] UPGRADE_STATEMENT_1_TO_2 = {
                "ALTER TABLE points ADD COLUMN pause INTEGER DEFAULT 0"};
        /**
         * The subtracks table is created before the points column that save fills with a subtrack
         * id.
         */
        public static final String[] UPGRADE_STATEMENT_8_TO_9 = {
                "CREATE TABLE IF NOT EXISTS subtracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, track INTEGER, isAscend INTEGER)",
                "ALTER TABLE points ADD COLUMN subtrack INTEGER"};
    }

    /** Fixes less accurate than this (metres) are not recorded. */
    private static final float MAX_ACCURACY = 50;

    /**
     * Guarded by the Point class lock in save; getPreviousPoint reads it without that lock.
     */
    private static Point lastSavedPoint;
    private static Point previousPoint;

    private final double latitude, longitude, altitude;
    private final boolean hasAltitude, uncertain;
    private final float speed;
    private final long time;
    private long trackId;

    public Point(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        hasAltitude = location.hasAltitude();
        speed = location.getSpeed();
        time = location.getTime();
        // Only a fix that reports an accuracy can be uncertain; a fix without one counts as
        // certain. An accuracy of 80 m is above 50, so it is uncertain; 30 m is not.
        uncertain = location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY;
    }

    /** The point saved before the last one of the same track, null for a track's first point. */
    public static Point getPreviousPoint() {
        return previousPoint;
    }

    /**
     * The row is inserted before the static pair moves. The trackId is kept on the instance so the
     * next save can tell whether it continues the same track. hasAltitude and uncertain are not
     * written to the row.
     */
    public void save(long trackId, long subtrackId, Context context, boolean isPause) {
        this.trackId = trackId;
        ContentValues values = new ContentValues();
        values.put("track", trackId);
        values.put("subtrack", subtrackId);
        values.put("lat", latitude);
        values.put("lng", longitude);
        values.put("altitude", altitude);
        values.put("speed", speed);
        values.put("time", time);
        values.put("pause", isPause ? 1 : 0);
        DataBaseHelperSkitudeTracking.getInstance(context).getMyDataBase().insert("points", null, values);
        synchronized (Point.class) {
            // Saving A and then B on track 5 makes previousPoint A. Saving C next on track 6 makes
            // it null, because C opens a new track.
            previousPoint = lastSavedPoint != null && lastSavedPoint.trackId == trackId ? lastSavedPoint : null;
            lastSavedPoint = this;
        }
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public double getAltitude() { return altitude; }

    public boolean hasAltitude() { return hasAltitude; }

    public float getSpeed() { return speed; }

    public long getTime() { return time; }

    public boolean isUncertain() { return uncertain; }
}
