package com.syrivan.skitudelibrary.Routes;

import android.location.Location;

import com.syrivan.skitudelibrary.Geofencing.PoligonGeofence;
import com.syrivan.skitudelibrary.Geofencing.PoligonGeofenceHelper;
import com.syrivan.skitudelibrary.Tracking.TrackingService;

/**
 * Tracking service of a timed route. Besides recording like TrackingService, on a route that ends
 * by geofence it finishes the race itself when a fix falls inside the route's end area.
 */
public class RouteTrackingService extends TrackingService {

    private boolean finished = false;

    @Override
    protected void trackingProcess(Location location) {
        if (finished) {
            return;
        }
        super.trackingProcess(location);
        if (location != null && currentTrack != null && !paused
                && RouteMapGlobalvariables.isEndedWithGeofence() && isInEndArea(location)) {
            finished = true;
            RouteMapGlobalvariables.setRouteFinished(true);
            stopTrackingForRoutes();
        }
    }

    private boolean isInEndArea(Location location) {
        for (PoligonGeofence area : RouteMapGlobalvariables.getGeofenceArray()) {
            if (area != null && area.isRouteEndArea()
                    && PoligonGeofenceHelper.pointIsInRegion(location.getLatitude(), location.getLongitude(), area.getmLatLngArray())) {
                return true;
            }
        }
        return false;
    }
}
