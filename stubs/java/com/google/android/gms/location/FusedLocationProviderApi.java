// Stands in for Google Play services' fused location provider: hands on to Android's LocationManager (GPS provider).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        // Falls back from the GPS fix to the network fix, in place of Play services' fused last
        // location.
        Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return gps != null ? gps : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
        LocationManager lm = manager(client);
        remove(lm, listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        updates.put(listener, forward);
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        // Asks only the GPS provider at the given interval and ignores the request's priority,
        // unlike the fused provider, which picks its sources by priority.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, forward, looper);
        client.whenDisconnected(() -> remove(lm, listener));
        if (request.expirationDuration < Long.MAX_VALUE) {
            new Handler(looper).postDelayed(() -> {
                if (updates.get(listener) == forward) remove(lm, listener);
            }, request.expirationDuration);
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        remove(manager(client), listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    private void remove(LocationManager lm, LocationListener listener) {
        android.location.LocationListener forward = updates.remove(listener);
        if (forward != null) lm.removeUpdates(forward);
    }
}
