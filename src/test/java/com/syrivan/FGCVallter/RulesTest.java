/*
 * Checks the helper rules the screens rely on: UnitConverter's text for distances and speeds,
 * first in metric and then after the unit setting is switched to imperial, PoligonGeofenceHelper's
 * point-in-polygon test, and DateAndTimeHelper's durations, day spans, available days and
 * activation windows. The tests run under Robolectric so there is an application whose default
 * preferences hold the unit setting.
 */
package com.syrivan.FGCVallter;

import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.syrivan.skitudelibrary.Geofencing.PoligonGeofenceHelper;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Utils.UnitConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: units after the user's setting, the polygon test of the geofences, durations. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void distancesAndSpeedsFollowTheUnitSetting() {
        // Below 1000 m the metres stay whole, and 1230 m becomes kilometres with one decimal, 1.2.
        assertEquals("850 m", UnitConverter.getMetersAndKilometersFromDistance(850));
        assertEquals("1.2 km", UnitConverter.getMetersAndKilometersFromDistance(1230));
        // The speed is given in metres per second: 10 × 3.6 = 36 km/h.
        assertEquals("36 km/h", UnitConverter.getSpeedInKmPerHour(10));

        // Switching UnitatsMesura to imperial changes the text of the same calls that follow, with
        // no restart.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("UnitatsMesura", "imperial").commit();
        // 850 / 0.9144 = 929.6, shown as 930 yards; 3218.688 m is exactly 2 × 1609.344, so whole
        // miles.
        assertEquals("930 yards", UnitConverter.getMetersAndKilometersFromDistance(850));
        assertEquals("2 miles", UnitConverter.getMetersAndKilometersFromDistance(3218.688));
        // 350 × 3.2808 = 1148.3, shown as 1148 ft with no decimals.
        assertEquals("1148 ft", UnitConverter.getDistanceInMetres(350));
        // 36 km/h / 1.609 = 22.37, shown with one decimal as 22.4 mph.
        assertEquals("22.4 mph", UnitConverter.getSpeedInKmPerHour(10));
    }

    @Test
    public void pointInPolygonHandlesConcaveShapesAndDegenerateOnes() {
        // An L-shaped area: the notch at its top right is outside.
        ArrayList<LatLng> l = new ArrayList<>(Arrays.asList(new LatLng(0, 0), new LatLng(0, 2), new LatLng(1, 2),
                new LatLng(1, 1), new LatLng(2, 1), new LatLng(2, 0)));
        // The L is the union of [0,1]×[0,2] and [1,2]×[0,1], the same set whichever coordinate
        // comes first. The first two points lie in its arms, and the third lies in the missing
        // square.
        assertTrue(PoligonGeofenceHelper.pointIsInRegion(0.5, 1.5, l));
        assertTrue(PoligonGeofenceHelper.pointIsInRegion(1.5, 0.5, l));
        assertFalse(PoligonGeofenceHelper.pointIsInRegion(1.5, 1.5, l));
        assertFalse(PoligonGeofenceHelper.pointIsInRegion(3, 0.5, l));
        // Two vertices enclose no area, so the point is outside and no error is raised.
        assertFalse(PoligonGeofenceHelper.pointIsInRegion(0.5, 0.5, new ArrayList<>(l.subList(0, 2))));
    }

    @Test
    public void durationsAndDayCounts() {
        // 93784000 ms is 93784 s = 86400 + 2 × 3600 + 3 × 60 + 4, each part shown with two digits
        // and followed by a space, including the last one.
        assertEquals("01d 02h 03m 04s ", DateAndTimeHelper.getLongTime(93784000L));
        // Only whole days count: 90000 s is one 86400 s day plus 3600 s, so 1.
        assertEquals(1, DateAndTimeHelper.getDaysBetween(0, 90000));
        // An empty day list sets no limit, and a list naming all seven days is available whichever
        // day the test runs on.
        assertTrue(DateAndTimeHelper.isAnAvailableDay(""));
        assertTrue(DateAndTimeHelper.isAnAvailableDay("mo,tu,we,th,fr,sa,su"));
        long now = System.currentTimeMillis() / 1000;
        // The bounds are epoch seconds as strings, hence the millisecond clock divided by 1000. A
        // window around now is inside, and one starting a minute ahead is not.
        assertTrue(DateAndTimeHelper.isInsideActivationDays(String.valueOf(now - 60), String.valueOf(now + 60), "UTC"));
        assertFalse(DateAndTimeHelper.isInsideActivationDays(String.valueOf(now + 60), String.valueOf(now + 120), "UTC"));
        // Bounds that are not numbers give false instead of throwing.
        assertFalse(DateAndTimeHelper.isInsideActivationDays("soon", "later", "UTC"));
        // A date in another form than dd/M/yyyy is read as the epoch, as its callers expect, not thrown.
        assertEquals(0, DateAndTimeHelper.getTimestampFromDate("2024-11-01"));
        assertEquals(0, DateAndTimeHelper.getTimestampFromDateWithTime("2024-11-01 10:00"));
    }
}
