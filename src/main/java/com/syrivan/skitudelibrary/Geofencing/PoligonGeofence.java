/*
 * Holds one polygon area and its schedule data as plain getters and setters, with no logic. Every
 * schedule value, including the publish dates, times, days of week and frequency, is kept as an
 * unparsed string, so any reader must parse and validate it.
 */
package com.syrivan.skitudelibrary.Geofencing;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/** A polygon area with its notification schedule (publish window, days of week, frequency). */
public class PoligonGeofence {

    private int mId;
    /**
     * Every field here starts null; the class sets no defaults and checks no format.
     */
    private String resortId, message_group, type, subtype, timestamp, freq, daysOfWeek, publishstart, publishend,
            publishtimestart, publishtimeend, timeZone, description;
    /**
     * Vertices of the area in order. The setter stores the list it is given, so the caller's later
     * changes show through. PoligonGeofenceHelper.pointIsInRegion treats fewer than three vertices
     * as no area.
     */
    private ArrayList<LatLng> mLatLngArray;
    private boolean routeEndArea;

    public int getmId() { return mId; }
    public void setmId(int mId) { this.mId = mId; }

    public String getResortId() { return resortId; }
    public void setResortId(String resortId) { this.resortId = resortId; }

    public String getMessage_group() { return message_group; }
    public void setMessage_group(String message_group) { this.message_group = message_group; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getSubtype() { return subtype; }
    public void setSubtype(String subtype) { this.subtype = subtype; }

    /**
     * timestamp has a setter but no getter, so this class writes it but never reads it.
     */
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

    public String getFreq() { return freq; }
    public void setFreq(String freq) { this.freq = freq; }

    public String getDaysOfWeek() { return daysOfWeek; }
    public void setDaysOfWeek(String daysOfWeek) { this.daysOfWeek = daysOfWeek; }

    public String getPublishstart() { return publishstart; }
    /**
     * The setter name differs from the field and getter: setStartDay writes publishstart, which
     * getPublishstart reads back.
     */
    public void setStartDay(String publishstart) { this.publishstart = publishstart; }

    public String getPublishend() { return publishend; }
    /**
     * Likewise, setEndDay writes publishend, which getPublishend reads.
     */
    public void setEndDay(String publishend) { this.publishend = publishend; }

    public String getPublishtimestart() { return publishtimestart; }
    public void setPublishtimestart(String publishtimestart) { this.publishtimestart = publishtimestart; }

    public String getPublishtimeend() { return publishtimeend; }
    public void setPublishtimeend(String publishtimeend) { this.publishtimeend = publishtimeend; }

    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public ArrayList<LatLng> getmLatLngArray() { return mLatLngArray; }
    public void setmLatLngArray(ArrayList<LatLng> mLatLngArray) { this.mLatLngArray = mLatLngArray; }

    public boolean isRouteEndArea() { return routeEndArea; }
    public void setRouteEndArea(boolean routeEndArea) { this.routeEndArea = routeEndArea; }
}
