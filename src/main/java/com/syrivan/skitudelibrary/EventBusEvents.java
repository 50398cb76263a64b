/*
 * Groups the message classes that components exchange, each nested class only storing what its
 * constructor receives and handing it back through getters or public fields, with no logic of its
 * own. They cover resort selection and reset, the outcomes of storage, camera and location
 * permission requests, location fixes and location-request settings, and the navigator's data:
 * slope, lift and POI collections, heading, step lists and a route-not-found position.
 * Collections, Location and JSONObject values are assigned directly rather than copied, so a
 * receiver shares them with the sender and sees any later changes the sender makes.
 */
package com.syrivan.skitudelibrary;

import android.location.Location;
import android.util.SparseArray;

import com.syrivan.skitudelibrary.Navigator.Direction;
import com.syrivan.skitudelibrary.POIs.ItemLine;
import com.syrivan.skitudelibrary.POIs.ItemPOI;
import com.syrivan.skitudelibrary.POIs.Segment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EventBusEvents {

    /**
     * Carries the resort name as given; no null or empty check is made.
     */
    public static class ResortChanged{
        String resortName;

        public ResortChanged(String resortName) {
            this.resortName = resortName;
        }

        public String getResortName() {
            return resortName;
        }
    }

    /**
     * Carries a title string for the state with no resort selected, returned unchanged by its
     * getter.
     */
    public static class ResetResort{
        String titleWithoutResort;

        public ResetResort(String titleWithoutResort) {
            this.titleWithoutResort = titleWithoutResort;
        }

        public String getTitleWithoutResort() {
            return titleWithoutResort;
        }
    }

    /**
     * Reports the storage permission outcome as a single boolean; the getter keeps the field's
     * spelling.
     */
    public static class StoragePermissionViewed{
        boolean storagePermisionGranted;

        public StoragePermissionViewed(boolean storagePermisionGranted) {
            this.storagePermisionGranted = storagePermisionGranted;
        }

        public boolean isStoragePermisionGranted() {
            return storagePermisionGranted;
        }
    }

    /**
     * Holds no data, so a receiver can only react to the type of this message itself.
     */
    public static class GetStoragePermission{
        public GetStoragePermission() {
        }

    }

    /**
     * Carries an int media type next to the camera request; its values are defined by whoever
     * sends and handles it, not here.
     */
    public static class GetCameraPermission{
        int mediaType;

        public GetCameraPermission(int mediaType) {
            this.mediaType = mediaType;
        }

        public int getMediaType() {
            return mediaType;
        }
    }

    /**
     * Reports the camera permission outcome as a single boolean.
     */
    public static class CameraPermissionViewed{
        boolean cameraPermisionGranted;

        public CameraPermissionViewed(boolean cameraPermisionGranted) {
            this.cameraPermisionGranted = cameraPermisionGranted;
        }

        public boolean isCameraPermisionGranted() {
            return cameraPermisionGranted;
        }
    }

    /**
     * Reports the location permission outcome as a single boolean.
     */
    public static class LocationPermissionViewed{
        boolean locationPermisionGranted;

        public LocationPermissionViewed(boolean locationPermisionGranted) {
            this.locationPermisionGranted = locationPermisionGranted;
        }

        public boolean isLocationPermisionGranted() {
            return locationPermisionGranted;
        }
    }

    /**
     * Holds the Location reference itself, not a copy; the getter keeps the mLastLocation spelling
     * in its name.
     */
    public static class LocationChanged {
        Location mLastLocation;

        public LocationChanged(Location mLastLocation) {
            this.mLastLocation = mLastLocation;
        }

        public Location getmLastLocation() {
            return mLastLocation;
        }
    }

    /**
     * Bundles four int settings for a location request in the constructor order type, interval,
     * fastest interval, priority; since all are int, swapped arguments still compile, so keep call
     * sites in this order.
     */
    public static class UpdateLocationUpdates {
        int locationRequestType;
        int locationInterval;
        int locationFastestInterval;
        int locationRequestPriority;

        public UpdateLocationUpdates(int locationRequestType, int locationInterval, int locationFastestInterval, int locationRequestPriority) {
            this.locationRequestType = locationRequestType;
            this.locationInterval = locationInterval;
            this.locationFastestInterval = locationFastestInterval;
            this.locationRequestPriority = locationRequestPriority;
        }

        public int getLocationRequestType() {
            return locationRequestType;
        }

        public int getLocationInterval() {
            return locationInterval;
        }

        public int getLocationFastestInterval() {
            return locationFastestInterval;
        }

        public int getLocationRequestPriority() {
            return locationRequestPriority;
        }
    }

    /**
     * Exposes its single int only as a public field, with no getter.
     */
    public static class NotificationStop {
        public int stop;

        public NotificationStop(int stop) {
            this.stop = stop;
        }
    }

    /**
     * Carries the four navigator collections by reference: segments in a SparseArray keyed by int,
     * plus slope/lift items, POIs and slope/lift lines.
     */
    public static class SetNavigatorUi {
        public SparseArray<Segment> arraySlopesLiftsSegments;
        public ArrayList<ItemPOI> arraySlopesLifts;
        public ArrayList<ItemPOI> arrayPois;
        public ArrayList<ItemLine> slopeLiftsLines;

        public SetNavigatorUi(SparseArray<Segment> arraySlopesLiftsSegments, ArrayList<ItemPOI> arraySlopesLifts, ArrayList<ItemPOI> arrayPois, ArrayList<ItemLine> slopeLiftsLines) {
            this.arraySlopesLiftsSegments = arraySlopesLiftsSegments;
            this.arraySlopesLifts = arraySlopesLifts;
            this.arrayPois = arrayPois;
            this.slopeLiftsLines = slopeLiftsLines;
        }
    }

    /**
     * Carries a heading as a float in a public field.
     */
    public static class SetCurrentHeading {
        public float currentHeading;

        public SetCurrentHeading(float currentHeading) {

            this.currentHeading = currentHeading;
        }
    }

    /**
     * Pairs a location with the same segment and slope/lift collections that SetNavigatorUi
     * carries, all by reference.
     */
    public static class UpdateCurrentLocation {
        public Location myLocation;
        public SparseArray<Segment> arraySlopesLiftsSegments;
        public ArrayList<ItemPOI> arraySlopesLifts;

        public UpdateCurrentLocation(Location myLocation, SparseArray<Segment> arraySlopesLiftsSegments, ArrayList<ItemPOI> arraySlopesLifts) {
            this.myLocation = myLocation;
            this.arraySlopesLiftsSegments = arraySlopesLiftsSegments;
            this.arraySlopesLifts = arraySlopesLifts;
        }
    }

    /**
     * Wraps the directions JSON object without parsing or validating it.
     */
    public static class PrintDirectionsOnMap {
        public JSONObject directionsObject;

        public PrintDirectionsOnMap(JSONObject directionsObject) {
            this.directionsObject = directionsObject;
        }
    }

    /**
     * Same shape as RedrawTracks, a direction list plus an int step, but with public fields
     * instead of getters.
     */
    public static class UpdateDirectionsList {
        public List<Direction> directionList;
        public int currentStep;

        public UpdateDirectionsList(List<Direction> directionList, int currentStep) {
            this.directionList = directionList;
            this.currentStep = currentStep;
        }
    }

    public static class RedrawTracks {
        List<Direction> directionList;
        int currentStep;

        public RedrawTracks(List<Direction> directionList, int currentStep) {
            this.directionList = directionList;
            this.currentStep = currentStep;
        }

        public List<Direction> getDirectionList() {
            return directionList;
        }

        public int getCurrentStep() {
            return currentStep;
        }
    }

    /**
     * Carries the coordinates as two doubles, read back through getLat and getLon.
     */
    public static class ShowNotFoundRouteMessage {
        double lat, lon;

        public ShowNotFoundRouteMessage(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }
    }
}
