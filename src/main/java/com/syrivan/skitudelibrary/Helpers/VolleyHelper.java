/*
 * Lazily builds one Volley request queue on the application context of SkitudeApplication and
 * hands it to all callers. Volley.newRequestQueue starts the queue, so requests can be added at
 * once.
 */
package com.syrivan.skitudelibrary.Helpers;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.syrivan.skitudelibrary.SkitudeApplication;

/**
 * One app-wide, already started Volley queue.
 */
public class VolleyHelper {

    private static VolleyHelper instance;
    private final RequestQueue requestQueue;

    private VolleyHelper() {
        requestQueue = Volley.newRequestQueue(SkitudeApplication.getInstance().getApplicationContext());
    }

    public static synchronized VolleyHelper getInstance() {
        if (instance == null) {
            instance = new VolleyHelper();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
