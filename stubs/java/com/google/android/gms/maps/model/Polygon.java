// Stands in for Google Play services' com.google.android.gms.maps.model.Polygon: an area kept on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final PolygonOptions options;

    public Polygon(PolygonOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.points);
    }

    public float getStrokeWidth() {
        return options.strokeWidth;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public int getFillColor() {
        return options.fillColor;
    }

    public float getZIndex() {
        return options.zIndex;
    }
}
