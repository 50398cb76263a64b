/*
 * Hosts a MapView, and once the map is ready shows one of three things chosen from the arguments.
 * With "filterFF" set, it draws contacts' positions fetched from a server. With a non-empty
 * "geophotoUrl", it draws a single bitmap marker. Otherwise it draws points of interest from the
 * dynamic POI database. The lat and lon fields hold the argument position, which is used both as
 * the camera centre and as the origin for POI distances. Through EventBus it raises the location
 * update rate while started and lowers it again on stop, and it forwards lifecycle calls to the
 * MapView.
 */
package com.syrivan.skitudelibrary.Maps;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrivan.skitudelibrary.CustomMarkers.IconGenerator;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.EventBusEvents;
import com.syrivan.skitudelibrary.Helpers.PermissionsHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.POIs.ItemPOI;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeConstants;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Loader callbacks return null or do nothing. The map work runs from onMapReady.
 */
public class MapDetail extends SkitudeFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnMapReadyCallback {

    private MapView mapView;

    // Global variables
    private Bitmap imageBitmap;

    /**
     * Filled from the database in onMapReady just before drawPoisOnMap reads it.
     */
    private ArrayList<ItemPOI> poiArrayList;
    /**
     * Held from onCreate because mapView.onCreate is called later, in onCreateView.
     */
    private Bundle savedInstanceBundle;
    private GoogleMap map;
    /**
     * Stays 0 unless arguments or setters change it. Without arguments the camera centres on 0,0.
     */
    private double lat = 0;
    private double lon = 0;
    /**
     * Registers for events and requests frequent location updates while visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);

        // The request is tagged LOCATION_MAPS and uses the high interval with high-accuracy
        // priority for as long as the fragment is started.
        EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_MAPS, SkitudeConstants.LOCATION_HIGH_INTERVAL, SkitudeConstants.LOCATION_HIGH_INTERVAL, LocationRequest.PRIORITY_HIGH_ACCURACY));

    }

    @Override
    public void onStop() {
        super.onStop();

        // Switch location updates back to low frequency
        if (PermissionsHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, activity))
            EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_NORMAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));

        // Unregistering in onStop pairs with the register in onStart, so the next onStart can
        // register again without a duplicate registration.
        EventBus.getDefault().unregister(this);

        // The bitmap is dropped on stop, so setImageBitmap must be called again before
        // putImageOnMap can draw anything after a restart.
        imageBitmap = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedInstanceBundle = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.map_detail, container, false);

        getActivity().setTitle(R.string.LAB_POI);

        mapView = (MapView) view.findViewById(R.id.map);
        // The MapView needs its own onCreate before getMapAsync. onResume, onPause and onDestroy
        // below forward the rest of the lifecycle.
        mapView.onCreate(savedInstanceBundle);
        mapView.getMapAsync(this);

        return view;
    }

    /**
     * Does nothing until both a bitmap has been supplied through setImageBitmap and onMapReady has
     * set the map.
     */
    private void putImageOnMap(double lat, double lon) {

        if (imageBitmap != null && map != null) {
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lon))
                    .icon(BitmapDescriptorFactory.fromBitmap(imageBitmap)));

        }
    }

    private void carregarMapaFF() {

        // The network call runs off the UI thread, and markers and the camera are touched only in
        // onPostExecute on the UI thread.
        AsyncTask<Integer, Integer, Boolean> carregarUsuarisTask = new AsyncTask<Integer, Integer, Boolean>() {
            JSONObject jsonLocContacts;

            @Override
            protected Boolean doInBackground(Integer... params) {


                Activity a = getActivity();
                // When the fragment is detached, jsonLocContacts stays null, so onPostExecute only
                // recentres the camera.
                if (a != null){
                    try {
                        jsonLocContacts = getLocationFromContacts(SharedPreferencesHelper.getInstance(context).getString("username", ""),SharedPreferencesHelper.getInstance(context).getString("sessionid", ""), a.getApplicationContext());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The result is always true and ignored. Success is judged by jsonLocContacts
                // instead.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(jsonLocContacts!= null) {
                    putContactsToMap(jsonLocContacts, SharedPreferencesHelper.getInstance(context).getString("username", ""), SharedPreferencesHelper.getInstance(context).getString("sessionid", ""));
                }
                // Recentres on the argument position after the contact markers are added, whether
                // or not the request worked.
                setMapCenterTo(lat, lon);
            }
        };
        carregarUsuarisTask.execute();
    }

    /**
     * Sends username and sessionid as POST parameters taken from shared preferences. Empty strings
     * are sent when they are not stored.
     */
    private JSONObject getLocationFromContacts(String username, String sessionid,Context context) throws JSONException {
        // Make request to http server to get data

        ContentValues params = new ContentValues();
        params.put("username",username);
        params.put("sessionid",sessionid);

        JSONObject jsonLocContacts = HTTPFunctions.makePostUrlRequestJsonObject("https://data.mapservice.example/ff/getContactsWithPositionIncludeOffline.php?", params, getActivity());

        return jsonLocContacts;

    }

    /**
     * Expects an object with "result" equal to "success" and a "contacts" array of objects holding
     * "lat", "lon" and "username".
     */
    private void putContactsToMap(JSONObject jsonLocContacts, String username, String sessionId){

        if (jsonLocContacts != null) {
            String response = "";
            // If "result" is missing, response stays "" and nothing is drawn.
            try {
                response = jsonLocContacts.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (response.equals("success")) {
                JSONArray locContacts = null;
                try {
                    locContacts = jsonLocContacts.getJSONArray("contacts");
                } catch (JSONException e) {

                    e.printStackTrace();
                }

                // A missing "contacts" array ends the method without drawing any marker.
                if (locContacts == null)
                    return;

                for (int i = 0; i < locContacts.length(); i++) {
                    try {
                        JSONObject ObjectContact = (JSONObject) locContacts.get(i);
                        // -1 marks a missing coordinate, so a contact with either value equal to
                        // -1 gets no marker.
                        double userLat = ObjectContact.optDouble("lat", -1);
                        double userLon = ObjectContact.optDouble("lon", -1);
                        // A missing username throws, which skips only this contact, and the loop
                        // continues with the next one.
                        String nameContact = ObjectContact.getString("username");
                        if (activity != null) {
                            //Creem el icono del user inicial com especial
                            IconGenerator iconInici = new IconGenerator(activity);
                            iconInici.setStyle(4);
                            // Each contact's marker is a bitmap generated from the contact's name
                            // rather than a stock pin.
                            Bitmap markerInici = iconInici.makeIcon(nameContact);

                            if (userLat != -1 && userLon != -1)
                                map.addMarker(new MarkerOptions()
                                        .position(new LatLng(userLat, userLon))
                                        .icon(BitmapDescriptorFactory.fromBitmap(markerInici)));

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void loadGoogleMap(GoogleMap googleMap) {
        map = googleMap;

        // map is assigned before this check, so markers are still added when Play services are
        // unavailable. Only the map type, location dot and button setup are skipped.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {

            // Setup map
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            if (PermissionsHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, activity))
                map.setMyLocationEnabled(true); // blue dot position

            map.getUiSettings().setMyLocationButtonEnabled(false); // location button

            // Goto initial position
            setMapCenterTo(lat,lon);
        }
    }

    /**
     * Zoom is fixed at 15, and the call is a no-op until the map exists.
     */
    private void setMapCenterTo(double lat, double lon){
        float zoom = 15;
        CameraUpdate gMapCenter = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom);
        if(map != null)
            map.moveCamera(gMapCenter);
    }

    private void drawPoisOnMap(){

        String type;
        String name;
        double lat;
        double lng;
        int id;
        String url_info;
        int typeResource;

        HashMap <Marker, ItemPOI> markerPOI = new HashMap<Marker, ItemPOI>();


        // Loop array and draw pois on own marker
        for(int i = 0; i < poiArrayList.size(); i ++) {
            // The local lat here shadows the field. That is why the distance below uses this.lat,
            // while lon, which is not shadowed, is the field.
            ItemPOI itemPoi = poiArrayList.get(i);

            type = itemPoi.getType();
            name = itemPoi.getName();
            lat = itemPoi.getLat();
            lng = itemPoi.getLon();
            id = itemPoi.getId();
            url_info = itemPoi.getUrl_info();
            typeResource = itemPoi.getTypeResource();

            // A fresh copy carries the computed distance, leaving the database list unchanged.
            ItemPOI itemPOI = new ItemPOI();
            itemPOI.setType(type);
            itemPOI.setName(name);
            itemPOI.setLat(lat);
            itemPOI.setLon(lng);
            itemPOI.setId(id);
            itemPOI.setUrl_info(url_info);
            itemPOI.setTypeResource(typeResource);
            // The distance from the argument position is stored truncated to a long, so 152.9
            // becomes 152.
            double distance = Utils.distanceBetween(this.lat, lon, lat, lng);
            itemPOI.setDistance((long) distance);

            if(map != null) {
                // Put marker on map
                Marker myLocMarker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(lat, lng))
                        .icon(BitmapDescriptorFactory.fromResource(typeResource)));
                markerPOI.put(myLocMarker, itemPOI);
            }
        }
    }

    /*
     * @function: Resize de bitmap proportionaly to 80px
     * @return: Returns bitmap with the size proportionaly to 80px
     */
    private Bitmap resizeBitmap(Bitmap bitmap){

        // Resize image to small size
        int newWidth = 800;
        int newHeight = 800;
        int newWidth_thumb = 80;
        int newHeight_thumb = 80;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if(width > height) {
            newHeight = height * newWidth / width;
            newHeight_thumb = newHeight * newWidth_thumb / newWidth;
        }
        else {
            newWidth = width * newHeight / height;
            newWidth_thumb = newWidth * newHeight_thumb / newHeight;
        }

        return Bitmap.createScaledBitmap(bitmap, newWidth_thumb, newHeight_thumb, true);
    }


    public Double getLat() {
        return lat;
    }

    /**
     * The Double is unboxed into the primitive field, so passing null throws a
     * NullPointerException. onMapReady overwrites both fields whenever arguments exist.
     */
    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The MapView lifecycle is forwarded so the map releases its resources with the fragment.
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * The arguments are read before loadGoogleMap so the initial camera move uses them. A missing
     * "lat" or "lon" reads as 0.0.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        String geophotoUrl = "";
        boolean filterFF = false;
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            filterFF = bundle.getBoolean("filterFF", false);
            geophotoUrl = bundle.getString("geophotoUrl", "");
            lat = bundle.getDouble("lat");
            lon = bundle.getDouble("lon");
        }
        loadGoogleMap(googleMap);

        // filterFF takes precedence over geophotoUrl. The URL is only checked for non-emptiness,
        // and the drawn image is whatever bitmap setImageBitmap supplied.
        if (filterFF){
            carregarMapaFF();
        }
        else if(!geophotoUrl.isEmpty())
            putImageOnMap(getArguments().getDouble("lat"), getArguments().getDouble("lon"));
        else {


            // Get pois from db
            DataBaseHelperSkitudePois_Dynamic databaseHelper = DataBaseHelperSkitudePois_Dynamic.getInstance(activity.getApplicationContext());

            // The query is given the argument position, and drawPoisOnMap must run after this
            // assignment because it iterates poiArrayList.
            poiArrayList = databaseHelper.getPoisFromDatabase(activity.getApplicationContext(), lat, lon);

            drawPoisOnMap();
        }
    }

    // Set Image
    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    @Subscribe
    public void onLocationChanged(EventBusEvents.LocationChanged event) {
    }
}
