/*
 * Plain record of one graph vertex: public id, type, ref and coordinates, set by the constructor
 * and writable afterwards.
 */
package com.syrivan.skitudelibrary.Navigator;

/** A vertex of the navigator graph. */
public class VertexPoi {

    public int id;
    public String type;
    public int ref;
    public double lat, lon;

    public VertexPoi(int id, String type, int ref, double lat, double lon) {
        this.id = id;
        this.type = type;
        this.ref = ref;
        this.lat = lat;
        this.lon = lon;
    }
}
