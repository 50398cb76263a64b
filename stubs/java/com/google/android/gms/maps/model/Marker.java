// Stands in for Google Play services' com.google.android.gms.maps.model.Marker: a marker kept on a GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    /**
     * Later edits to these options change this marker, whereas Google Maps copies them at
     * addMarker.
     */
    private final MarkerOptions options;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public boolean isVisible() {
        return options.visible;
    }

    public float getAlpha() {
        return options.alpha;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void remove() {
        map.remove(this);
    }
}
