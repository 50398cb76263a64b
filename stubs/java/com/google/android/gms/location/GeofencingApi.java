// Stands in for Google Play services' geofencing: watches the geofences with fixes from Android's LocationManager
// (GPS provider) and fires their PendingIntent on a transition, with the extras GeofencingEvent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class GeofencingApi {
    private static final class Watched {
        Geofence geofence;
        PendingIntent intent;
        long expiresAt;
        boolean initialEnter;
        Boolean inside;
    }

    private final List<Watched> watched = new ArrayList<>();
    private final android.location.LocationListener fixes = this::check;
    private Context context;

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        context = client.getContext();
        // Keeps no limit on the count of geofences, unlike Play services, which refuses more than
        // 100 per app.
        for (Geofence geofence : request.geofences) {
            removeWhere(geofence.getRequestId(), null);
            Watched w = new Watched();
            w.geofence = geofence;
            w.intent = intent;
            w.expiresAt = geofence.expirationDuration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + geofence.expirationDuration;
            w.initialEnter = (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
            watched.add(w);
        }
        listen();
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        context = client.getContext();
        removeWhere(null, intent);
        listen();
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    private void removeWhere(String requestId, PendingIntent intent) {
        for (Iterator<Watched> it = watched.iterator(); it.hasNext(); ) {
            Watched w = it.next();
            if (w.geofence.getRequestId().equals(requestId) || w.intent.equals(intent)) it.remove();
        }
    }

    private void listen() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(fixes);
        // Watches GPS fixes alone, taking every fix with no minimum interval, unlike Play
        // services, which does not rely on GPS alone.
        if (!watched.isEmpty()) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fixes, Looper.getMainLooper());
    }

    private void check(Location location) {
        List<Watched> entered = new ArrayList<>();
        List<Watched> exited = new ArrayList<>();
        for (Iterator<Watched> it = watched.iterator(); it.hasNext(); ) {
            Watched w = it.next();
            if (SystemClock.elapsedRealtime() > w.expiresAt) {
                it.remove();
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    w.geofence.latitude, w.geofence.longitude, distance);
            boolean inside = distance[0] <= w.geofence.radius;
            if (inside && (w.inside == null ? w.initialEnter : !w.inside)) entered.add(w);
            // A first fix outside never fires an exit, even when the request's initial trigger
            // asks for one, unlike Play services' INITIAL_TRIGGER_EXIT.
            if (!inside && Boolean.TRUE.equals(w.inside)) exited.add(w);
            w.inside = inside;
        }
        fire(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        fire(exited, Geofence.GEOFENCE_TRANSITION_EXIT);
        if (watched.isEmpty()) listen();
    }

    private void fire(List<Watched> transitions, int transition) {
        while (!transitions.isEmpty()) {
            PendingIntent target = transitions.get(0).intent;
            ArrayList<String> ids = new ArrayList<>();
            for (Iterator<Watched> it = transitions.iterator(); it.hasNext(); ) {
                Watched w = it.next();
                if (!w.intent.equals(target)) continue;
                it.remove();
                if ((w.geofence.transitionTypes & transition) != 0) ids.add(w.geofence.getRequestId());
            }
            if (ids.isEmpty()) continue;
            Intent extras = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids);
            try {
                target.send(context, 0, extras);
            } catch (PendingIntent.CanceledException e) {
                removeWhere(null, target);
            }
        }
    }
}
