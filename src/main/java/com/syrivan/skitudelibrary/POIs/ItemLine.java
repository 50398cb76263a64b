package com.syrivan.skitudelibrary.POIs;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/** A slope, lift or route polyline: its options, the drawn line and its base colour. */
public class ItemLine {

    public int idPista;
    public PolylineOptions lineOptions;
    public Polyline line;
    private int color;
    private int reference = -1;

    public int getIdPista() { return idPista; }

    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }

    public int getReference() { return reference; }

    public void setReference(int reference) { this.reference = reference; }
}
