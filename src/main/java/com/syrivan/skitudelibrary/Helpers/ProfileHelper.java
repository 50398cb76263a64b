package com.syrivan.skitudelibrary.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.syrivan.skitudelibrary.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProfileHelper:
 * Helper class that holds static  methods related to the Profile class. It has useful methods
 * related to the user profile.
 * At the moment it has these methods:
 *  getExtraInfo: Retrieves profile settings stored in the server and stores them
 *              in the shared preferences if they are newer than the local ones.
 *  updateExtraInfo: Sets the profile extra info in the server
 *  syncronizeProfileSettings: Copies the profile settings stored in the server to the local storage.
 */
public class ProfileHelper{

    /**
     * urls needed to write and retrieve the extra profile info.
     */
    public static String UPDATE_EXTRA_INFO_URL = "https://data.profiles.example/users/updateExtrainfo.php";
    public static String GET_EXTRA_INFO_URL = "https://data.profiles.example/users/getExtrainfo.php";

    //params in the web service getExtraInfo
    public static String PARAM_USERNAME_64 = "usernameb64";

    //name of the fields in the web service updateExtraInfo
    public static String USER_NAME_HEADER = "user_name";
    public static String USER_SURNAME_HEADER= "user_surname";
    public static String USER_BIRTHDAY_HEADER = "user_birthday";
    public static String GENDER_HEADER = "gender";
    public static String COUNTRY_HEADER = "country";
    public static String USER_WEIGHT_HEADER = "user_weight";
    public static String USER_HEIGHT_HEADER = "user_height";
    public static String ACTIVITY_PREFER_HEADER = "activity_prefer";
    public static String PRIVACY_MEDIA_HEADER = "privacy_media";
    public static String PRIVACY_TRACKS_HEADER = "privacy_tracks";
    public static String SHARE_POSITION_HEADER = "share_position";
    public static String MODIFIED_HEADER = "modified";

    //shared preference names
    public static String USER_NAME_PREF = "profile_settings_name";
    public static String USER_SURNAME_PREF = "profile_settings_surname";
    public static String USER_BIRTHDAY_PREF = "profile_settings_birthday";
    public static String GENDER_PREF = "profile_settings_gender";
    public static String COUNTRY_PREF = "profile_settings_country";
    public static String USER_WEIGHT_PREF = "profile_settings_weight";
    public static String USER_HEIGHT_PREF = "profile_settings_height";
    public static String ACTIVITY_PREFER_PREF = "profile_settings_favourite_activity";
    public static String PRIVACY_MEDIA_PREF = "profile_settings_privacy_media";
    public static String PRIVACY_TRACKS_PREF = "profile_settings_privacy_tracks";
    public static String SHARE_POSITION_PREF = "profile_settings_privacy_share_position";
    public static String MODIFIED_PREF = "profile_settings_modified";
    public static String SENT_PREF= "profile_settings_sent";

    //logging variables
    private static String TAG = "ProfileSettingsFilter";
    //volley request queue and the last request sent
    private static RequestQueue requestQueue;
    private static VolleyRequestHelper request;

    /**
     * Sets the needed resources for the volley library to connect to the web services: cache, network and start the
     * request queue.
     */
    public static void setupVolley(Context context) {
        //set up the cache
        File cacheDir = StorageHelper.getCacheInternalStorageDirectory(context);
        int cacheSize = 1024*1024;//1 MB
        Cache cache = new DiskBasedCache(cacheDir, cacheSize);
        //set up the network for volley
        Network network = new BasicNetwork(new HurlStack());
        //set up the volley
        requestQueue = VolleyCacheHelper.getInstance(cache, network).getRequestQueue();
        //start the volley
        requestQueue.start();
    }

    /**
     * Retrieves profile data stored in the server and stores it in the shared preferences
     * when it is newer than the local data.
     * @param userName The name of the profile user.
     * @param sharedPrefs The default SharedPreferences
     * @param context The application context. If there are connection problems, this method will try to
     *                Toast a message, hence the application context is needed
     */
    public static void getExtraInfo(String userName, final SharedPreferences sharedPrefs, final Context context){
        if (!userName.isEmpty()) {
            //convert the user name into base 64 string
            final String usernameb64 = Base64.encodeToString(userName.getBytes(), Base64.NO_WRAP);
            //prepare the params to send using the request
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_USERNAME_64, usernameb64);
            final VolleyRequestHelper[] current = new VolleyRequestHelper[1];
            request = new VolleyRequestHelper(Request.Method.POST, GET_EXTRA_INFO_URL, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String result = response.getString("result");
                                if (result.equals("success")){
                                    //if the modified value is newer than in the local storage, store the extra details in the local storage
                                    long lastModified_remote = response.getLong(MODIFIED_HEADER);
                                    long lastModified_local = sharedPrefs.getLong(MODIFIED_PREF, 0);
                                    if (lastModified_remote > lastModified_local) {
                                        SharedPreferences.Editor editor = sharedPrefs.edit();
                                        editor.putString(USER_NAME_PREF, response.getString(USER_NAME_HEADER));
                                        editor.putString(USER_SURNAME_PREF, response.getString(USER_SURNAME_HEADER));
                                        //process the birthday: it should be stored in format "d-M-yyyy", but it comes as seconds from epoch
                                        String birthdayTimestampStr = response.getString(USER_BIRTHDAY_HEADER);
                                        String birthdayStr;
                                        if (birthdayTimestampStr.equals("0")){
                                            //if the birthdayTimestamp is equal to 0, the server does not store any value for the profile user.
                                            birthdayStr = "1-1-2000";
                                        }
                                        else {
                                            //if the birthdayTimestamp is different than 0, the server has the birthday of the profile user. Show it!
                                            //multiply by 1000 to have milliseconds
                                            long birthdayTimestamp = Long.parseLong(birthdayTimestampStr)*1000;
                                            SimpleDateFormat sdf = new SimpleDateFormat("d-M-yyyy");
                                            TimeZone tz = TimeZone.getTimeZone("Europe/London");
                                            sdf.setTimeZone(tz);
                                            birthdayStr = sdf.format(birthdayTimestamp);
                                        }
                                        editor.putString(USER_BIRTHDAY_PREF, birthdayStr);
                                        editor.putString(GENDER_PREF, response.getString(GENDER_HEADER));
                                        editor.putString(COUNTRY_PREF, response.getString(COUNTRY_HEADER));
                                        editor.putString(USER_WEIGHT_PREF, String.valueOf(response.getInt(USER_WEIGHT_HEADER)));
                                        editor.putString(USER_HEIGHT_PREF, String.valueOf(response.getInt(USER_HEIGHT_HEADER)));
                                        editor.putString(ACTIVITY_PREFER_PREF, String.valueOf(response.getString(ACTIVITY_PREFER_HEADER)));
                                        editor.putString(PRIVACY_MEDIA_PREF, String.valueOf(response.getInt(PRIVACY_MEDIA_HEADER)));
                                        editor.putString(PRIVACY_TRACKS_PREF, String.valueOf(response.getInt(PRIVACY_TRACKS_HEADER)));
                                        //The share position comes as 1 or 0 from the server. Transform this response to a boolean
                                        int sharePositionInt = response.getInt(SHARE_POSITION_HEADER);
                                        boolean sharePosition;
                                        if (sharePositionInt == 0) {
                                            sharePosition = false;
                                        }
                                        else {
                                            sharePosition = true;
                                        }
                                        //store the result in the sharedPreferences
                                        editor.putBoolean(SHARE_POSITION_PREF, sharePosition);
                                        //apply the changes
                                        editor.apply();
                                    }

                                }
                                else{
                                    Log.i(TAG, "Error enviant sharedPreferences a " + GET_EXTRA_INFO_URL
                                            + " amb els parametres " + String.valueOf(params));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.i(TAG, "JSON Exception, response is:" + response);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //this method will be called if the volley has some error. If the error is because
                    //there is not internet connection, try to send the answer from the cache. Otherwise, toast an error
                    if (error instanceof NoConnectionError) {
                        Cache.Entry cacheEntry = current[0].getCacheEntry();
                        if (cacheEntry == null) {
                            //cached response doesn't exist. Toast an error
                            Toast.makeText(context, context.getString(R.string.LAB_DATA_MISSING), Toast.LENGTH_LONG).show();
                        } else {
                            // Cached response exists. Toast a message
                            // and send the method the result
                            Toast.makeText(context, context.getString(R.string.GUA_INTERNET_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                            Toast.makeText(context, context.getString(R.string.GUA_INFO_CACHE), Toast.LENGTH_SHORT).show();
                            Response<JSONObject> responseCache = current[0].parseNetworkResponse(new NetworkResponse(cacheEntry.data,
                                    cacheEntry.responseHeaders));
                            current[0].deliverResponse(responseCache.result);
                        }
                    } else {
                        //non expected error. Toast an error
                        Toast.makeText(context, context.getString(R.string.MSG_ALERT_UNEXPECTED), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            );
            current[0] = request;
            request.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 7500;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 1;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }
            });
            //send the request
            requestQueue.add(request);
        }
        else{
            //the user is empty. log to logcat
            Log.i(TAG, "the username is empty!");
        }

    }

    /**
     * Sends a request to store the profile extra info to the server
     *
     * @param userName The name of the profile user.
     * @param sharedPrefs The default SharedPreferences
     * @param context The application context. If there are connection problems, this method will try to
     *                Toast a message, hence the application context is needed
     */
    public static void updateExtraInfo(String userName, final SharedPreferences sharedPrefs, final Context context) {
        if (!userName.isEmpty()) {
            //convert the user name into base 64 string
            final String usernameb64 = Base64.encodeToString(userName.getBytes(), Base64.NO_WRAP);
            //prepare the params to send using the request
            //save the profile settings in a Map<>. They will be sent to the web service
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_USERNAME_64, usernameb64);
            params.put(USER_NAME_HEADER, sharedPrefs.getString(USER_NAME_PREF, ""));
            params.put(USER_SURNAME_HEADER, sharedPrefs.getString(USER_SURNAME_PREF, ""));
            try {
                //the web service takes seconds from epoch date. Transform the local birthday date to seconds from epoch
                String birthdayStr = sharedPrefs.getString(USER_BIRTHDAY_PREF, "");
                SimpleDateFormat sdf = new SimpleDateFormat("d-M-yyyy");
                TimeZone tz = TimeZone.getTimeZone("Europe/London");
                sdf.setTimeZone(tz);
                Date birthdayDate = sdf.parse(birthdayStr);
                String birthdayTimeStamp = String.valueOf(birthdayDate.getTime()/1000);
                params.put(USER_BIRTHDAY_HEADER, birthdayTimeStamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            params.put(GENDER_HEADER, sharedPrefs.getString(GENDER_PREF, ""));
            params.put(COUNTRY_HEADER, sharedPrefs.getString(COUNTRY_PREF, ""));
            params.put(USER_WEIGHT_HEADER, sharedPrefs.getString(USER_WEIGHT_PREF, ""));
            params.put(USER_HEIGHT_HEADER, sharedPrefs.getString(USER_HEIGHT_PREF, ""));
            params.put(ACTIVITY_PREFER_HEADER, sharedPrefs.getString(ACTIVITY_PREFER_PREF, ""));
            params.put(PRIVACY_MEDIA_HEADER, sharedPrefs.getString(PRIVACY_MEDIA_PREF, ""));
            params.put(PRIVACY_TRACKS_HEADER, sharedPrefs.getString(PRIVACY_TRACKS_PREF, ""));
            //the web service expects the share position as 1 or 0, but locally is stored as a boolean. Transform it
            int sharePositionInt;
            boolean sharePosition = sharedPrefs.getBoolean(SHARE_POSITION_PREF, false);
            if (sharePosition) {
                sharePositionInt = 1;
            }
            else {
                sharePositionInt = 0;
            }
            params.put(SHARE_POSITION_HEADER, String.valueOf(sharePositionInt));
            params.put(MODIFIED_HEADER, String.valueOf(sharedPrefs.getLong(MODIFIED_PREF, 0)));
            //prepare the request
            final VolleyRequestHelper[] current = new VolleyRequestHelper[1];
            request = new VolleyRequestHelper(Request.Method.POST, UPDATE_EXTRA_INFO_URL, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String result = response.getString("result");
                                //if the web service returns success, the extra info has been synchronized
                                if (result.equals("success")){
                                    //log to logcat
                                    Log.i(TAG, "WS returned success");
                                    //indicate that the profile settings have been already sent to the server
                                    sharedPrefs.edit().putBoolean(SENT_PREF, true).apply();
                                }
                                else{
                                    //log anyway the WS response to logcat. It should have a message related to the error
                                    Log.i(TAG, "WS returned: " + response);
                                }
                            } catch (JSONException e) {
                                //not expected JSON exception. Log the error and the response received to logcat
                                e.printStackTrace();
                                Log.i(TAG, "JSON Exception, response is:" + response);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //this method will be called if the volley has some error. If the error is because
                    //there is not internet connection, try to send the answer from the cache. Otherwise, toast an error
                    if (error instanceof NoConnectionError) {
                        Cache.Entry cacheEntry = current[0].getCacheEntry();
                        if (cacheEntry == null) {
                            //cached response doesn't exist. Toast an error
                            Toast.makeText(context, context.getString(R.string.LAB_DATA_MISSING), Toast.LENGTH_LONG).show();
                        } else {
                            // Cached response exists. Toast a message
                            // and send the method the result
                            Toast.makeText(context, context.getString(R.string.GUA_INTERNET_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                            Toast.makeText(context, context.getString(R.string.GUA_INFO_CACHE), Toast.LENGTH_SHORT).show();
                            Response<JSONObject> responseCache = current[0].parseNetworkResponse(new NetworkResponse(cacheEntry.data,
                                    cacheEntry.responseHeaders));
                            current[0].deliverResponse(responseCache.result);
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.MSG_ALERT_UNEXPECTED), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            );
            current[0] = request;
            request.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 7500;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 1;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }
            });
            //send the request
            requestQueue.add(request);
        }
        else{
            //log to logcat
            Log.i(TAG, "the username is empty!");
        }
    }

    /**
     * Synchronizes the profile settings: copies the settings stored in the server to the local storage.
     * @param usernameValue The name of the user
     * @param sharedPrefs The default SharedPreferences storage
     */
    public static void syncronizeProfileSettings(String usernameValue, final SharedPreferences sharedPrefs){
        //log to logcat
        Log.i("MainActivity", "syncronizeProfileSettings");
        //convert the user name into base 64 string
        final String usernameb64 = Base64.encodeToString(usernameValue.getBytes(), Base64.NO_WRAP);

        //prepare the params to send using the request
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_USERNAME_64, usernameb64);
        VolleyRequestHelper request;
        request = new VolleyRequestHelper(Request.Method.POST, GET_EXTRA_INFO_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String result = response.getString("result");
                            if (result.equals("success")){
                                //log to logcat
                                Log.i("MainActivity", GET_EXTRA_INFO_URL + " returned " + String.valueOf(response));
                                // the extra info has been saved in the server, save it locally
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                String birthdayTimestampStr = response.getString(USER_BIRTHDAY_HEADER);
                                String birthdayStr;
                                if (birthdayTimestampStr.equals("0")){
                                    //if the birthdayTimestamp is equal to 0, the server does not store any value for the profile user.
                                    birthdayStr = "1-1-2000";
                                }
                                else {
                                    //if the birthdayTimestamp is different than 0, the server has the birthday of the profile user. Show it!
                                    //multiply by 1000 to have milliseconds
                                    long birthdayTimestamp = Long.parseLong(birthdayTimestampStr)*1000;
                                    SimpleDateFormat sdf = new SimpleDateFormat("d-M-yyyy");
                                    TimeZone tz = TimeZone.getTimeZone("Europe/London");
                                    sdf.setTimeZone(tz);
                                    birthdayStr = sdf.format(birthdayTimestamp);
                                }
                                editor.putString(USER_BIRTHDAY_PREF, birthdayStr);
                                editor.putString(USER_NAME_PREF, response.getString(USER_NAME_HEADER));
                                editor.putString(USER_SURNAME_PREF, response.getString(USER_SURNAME_HEADER));
                                editor.putString(GENDER_PREF, response.getString(GENDER_HEADER));
                                editor.putString(COUNTRY_PREF, response.getString(COUNTRY_HEADER));
                                editor.putString(USER_WEIGHT_PREF, String.valueOf(response.getInt(USER_WEIGHT_HEADER)));
                                editor.putString(USER_HEIGHT_PREF, String.valueOf(response.getInt(USER_HEIGHT_HEADER)));
                                editor.putString(ACTIVITY_PREFER_PREF, String.valueOf(response.getString(ACTIVITY_PREFER_HEADER)));
                                editor.putString(PRIVACY_MEDIA_PREF, String.valueOf(response.getInt(PRIVACY_MEDIA_HEADER)));
                                editor.putString(PRIVACY_TRACKS_PREF, String.valueOf(response.getInt(PRIVACY_TRACKS_HEADER)));
                                //The share position comes as 1 or 0 from the server. Transform this response to a boolean
                                int sharePositionInt = response.getInt(SHARE_POSITION_HEADER);
                                boolean sharePosition;
                                sharePosition = sharePositionInt != 0;
                                //store the result in the sharedPreferences
                                editor.putBoolean(SHARE_POSITION_PREF, sharePosition);
                                //apply the changes
                                editor.apply();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }
        );
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 7500;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        //send the request
        requestQueue.add(request);
    }

}
