/*
 * Plain record of one graph edge in public fields, holding both endpoint ids alongside their
 * coordinates, the edge's type, name, durations and distance.
 */
package com.syrivan.skitudelibrary.Navigator;

/** An edge of the navigator graph between vertices n1 and n2; distance in km. */
public class EdgePoi {

    public String type, subtype, name;
    /**
     * duration and durationsec are stored side by side as given; nothing here keeps them
     * consistent.
     */
    public int n1_id, n2_id, duration, durationsec;
    public long ref_id;
    public double n1lat, n1lon, n2lat, n2lon, distance;
    /**
     * Set only through the longer constructor; the shorter one always leaves it false.
     */
    public boolean isCustom;

    /**
     * Delegates with isCustom false.
     */
    public EdgePoi(int id, String type, String subtype, String name, int n1_id, int n2_id, int duration, int durationsec, long ref_id,
                   double n1lat, double n1lon, double n2lat, double n2lon, double distance) {
        this(id, type, subtype, name, n1_id, n2_id, duration, durationsec, ref_id, n1lat, n1lon, n2lat, n2lon, distance, false);
    }

    public EdgePoi(int id, String type, String subtype, String name, int n1_id, int n2_id, int duration, int durationsec, long ref_id,
                   double n1lat, double n1lon, double n2lat, double n2lon, double distance, boolean isCustom) {
        this.type = type;
        this.subtype = subtype;
        this.name = name;
        this.n1_id = n1_id;
        this.n2_id = n2_id;
        this.duration = duration;
        this.durationsec = durationsec;
        this.ref_id = ref_id;
        this.n1lat = n1lat;
        this.n1lon = n1lon;
        this.n2lat = n2lat;
        this.n2lon = n2lon;
        this.distance = distance;
        this.isCustom = isCustom;
    }
}
