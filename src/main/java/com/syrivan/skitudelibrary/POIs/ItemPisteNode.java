/*
 * One polyline vertex: public coordinates with setters and the owning piste id, which has no
 * setter and stays 0 when the no-argument constructor is used.
 */
package com.syrivan.skitudelibrary.POIs;

/** One vertex of a slope, lift or route polyline. */
public class ItemPisteNode {

    public double lat, lon;
    private int idPiste;

    public ItemPisteNode() {
    }

    public ItemPisteNode(int idPiste, double lat, double lon, int nodeOrder) {
        this.idPiste = idPiste;
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() { return lat; }

    public void setLat(double lat) { this.lat = lat; }

    public double getLon() { return lon; }

    public void setLon(double lon) { this.lon = lon; }

    public int getIdPiste() { return idPiste; }
}
