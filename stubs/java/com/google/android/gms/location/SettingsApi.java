// Stands in for Google Play services' location settings check: asks Android's LocationManager whether the
// providers the requests need are on; if not, the resolution opens the system's location settings.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean ok = gps || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        for (LocationRequest r : request.requests) {
            if (r.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) ok &= gps;
        }
        Status status = ok ? Status.RESULT_SUCCESS : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
