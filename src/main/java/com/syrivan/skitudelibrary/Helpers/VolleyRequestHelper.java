/*
 * A Volley request that posts a form and parses the reply into a JSON object. Volley calls
 * getParams for the body, then parseNetworkResponse on a worker thread, and on success calls
 * deliverResponse with the parsed object.
 */
package com.syrivan.skitudelibrary.Helpers;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Sends params as a form and hands the body, parsed as a JSON object, to the listener. Every
 * answer is cached (already expired), so an error listener can fall back to the last one.
 */
public class VolleyRequestHelper extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;

    public VolleyRequestHelper(int method, String url, Map<String, String> params,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded with the charset from the Content-Type header, or with UTF-8
            // when none is given.
            String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
            String body = new String(response.data, Charset.forName(charset));
            Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
            // When the headers give no caching rule, a bare entry is built whose expiry fields
            // stay 0, so it counts as expired but still holds the data for Volley's cache.
            if (entry == null) {
                entry = new Cache.Entry();
                entry.data = response.data;
                entry.responseHeaders = response.headers;
            }
            // Trimming lets whitespace around the JSON pass; any other body that is not a JSON
            // object, such as an array, lands in the catch as a ParseError.
            return Response.success(new JSONObject(body.trim()), entry);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public void deliverResponse(JSONObject response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
