package com.syrivan.skitudelibrary.Helpers;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;

/**
 * One queue over the cache and network given on the first call; the caller starts it.
 */
public class VolleyCacheHelper {

    private static VolleyCacheHelper instance;
    private final RequestQueue requestQueue;

    private VolleyCacheHelper(Cache cache, Network network) {
        requestQueue = new RequestQueue(cache, network);
    }

    public static synchronized VolleyCacheHelper getInstance(Cache cache, Network network) {
        if (instance == null) {
            instance = new VolleyCacheHelper(cache, network);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
