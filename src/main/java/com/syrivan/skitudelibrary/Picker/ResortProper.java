/*
 * Holds one resort for the picker lists: id, name, distance in metres, optional coordinates,
 * avatar URL, accent-free name and country. ResortProperComparator sorts on the distance and the
 * adapters read the other fields. toString returns the name, which ArrayAdapter's default rows and
 * filtering rely on.
 */
package com.syrivan.skitudelibrary.Picker;

import android.content.Context;

/** A resort of the picker lists; distance in metres, Integer.MAX_VALUE when unknown. */
public class ResortProper {

    private int id;
    private String name;
    private int distance;
    private double lat, lon;
    private String urlAvatar;
    private String noAccentName;
    private String country;

    public ResortProper(Context context, int id, String name, int distance) {
        this.id = id;
        this.name = name;
        // Until setNoAccentName is called, the search name is the name as given, accents included.
        this.noAccentName = name;
        this.distance = distance;
    }

    public ResortProper(Context context, int id, String name, int distance, String state, double lat, double lon) {
        // Chains to the short constructor. When that constructor is used directly, lat and lon
        // stay 0.0.
        this(context, id, name, distance);
        this.lat = lat;
        this.lon = lon;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public int getDistance() { return distance; }

    public double getLat() { return lat; }

    public double getLon() { return lon; }

    public String getUrlAvatar() { return urlAvatar; }
    public void setUrlAvatar(String urlAvatar) { this.urlAvatar = urlAvatar; }

    public String getNoAccentName() { return noAccentName; }
    public void setNoAccentName(String noAccentName) { this.noAccentName = noAccentName; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    @Override
    public String toString() {
        return name;
    }
}
