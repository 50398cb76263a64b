// Stands in for Google Play services' com.google.android.gms.maps.GoogleMap: keeps what is drawn on it and the camera,
// and calls the listeners set on it (taps come from its MapView; my-location fixes from LocationManager's GPS provider).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final MapView view;
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Polygon> polygons = new ArrayList<>();
    final int[] padding = new int[4];
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMyLocationChangeListener myLocationChangeListener;
    private boolean myLocationEnabled;
    private android.location.LocationListener myLocationUpdates;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        changed();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        changed();
        return polygon;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        view.showInfoWindow(null, null);
        changed();
    }

    public void remove(Object shape) {
        if (markers.remove(shape) && view.infoWindowMarker == shape) view.showInfoWindow(null, null);
        polylines.remove(shape);
        changed();
    }

    public void changed() {
        view.invalidate();
        view.requestLayout();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        changed();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        changed();
    }

    /**
     * Jumps to the new camera at once, unlike Google Maps, which animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        changed();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /**
     * Only starts or stops location fixes for the change listener; this stub draws no my-location
     * dot or button, unlike Google Maps.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateMyLocation();
    }

    /** Shows the marker's info window: the adapter's view, or its title. */
    public void showInfoWindow(Marker marker) {
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && infoWindowAdapter != null) window = infoWindowAdapter.getInfoContents(marker);
        if (window == null && marker.getTitle() != null) {
            android.widget.TextView title = new android.widget.TextView(view.getContext());
            title.setText(marker.getTitle());
            title.setBackgroundColor(0xffffffff);
            title.setPadding(16, 8, 16, 8);
            window = title;
        }
        if (window != null) view.showInfoWindow(marker, window);
    }

    void infoWindowClicked(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    void tapped(Marker marker, LatLng point) {
        if (marker != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
                showInfoWindow(marker);
            }
        } else {
            view.showInfoWindow(null, null);
            if (mapClickListener != null) mapClickListener.onMapClick(point);
        }
    }

    /** My-location fixes come from the GPS provider while the layer is on and the view resumed. */
    void updateMyLocation() {
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (myLocationEnabled && view.resumed && myLocationUpdates == null) {
            myLocationUpdates = location -> {
                if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
            };
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, myLocationUpdates, Looper.getMainLooper());
        } else if ((!myLocationEnabled || !view.resumed) && myLocationUpdates != null) {
            lm.removeUpdates(myLocationUpdates);
            myLocationUpdates = null;
        }
    }

    void restore(Bundle state) {
        mapType = state.getInt("mapType", mapType);
        camera = new CameraPosition(new LatLng(state.getDouble("lat"), state.getDouble("lng")),
                state.getFloat("zoom"), state.getFloat("tilt"), state.getFloat("bearing"));
    }

    void save(Bundle state) {
        state.putInt("mapType", mapType);
        state.putDouble("lat", camera.target.latitude);
        state.putDouble("lng", camera.target.longitude);
        state.putFloat("zoom", camera.zoom);
        state.putFloat("tilt", camera.tilt);
        state.putFloat("bearing", camera.bearing);
    }
}
