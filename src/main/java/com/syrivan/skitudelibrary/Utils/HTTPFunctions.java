/*
 * Makes blocking HTTP calls over HttpURLConnection: form-encoded POSTs, GETs with query strings,
 * and file downloads. Every request opens its connection through open, which sets the timeouts,
 * and builds its parameters with appendParam. Bodies are read with read and, where JSON is wanted,
 * parsed with toJsonObject or JSONArray. Each connection is disconnected in a finally block.
 */
package com.syrivan.skitudelibrary.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls for background threads. Parameters go form-encoded; every method returns
 * null (or false) on any failure instead of throwing.
 */
public class HTTPFunctions {

    private static final String TAG = "HTTPFunctions";
    /**
     * Milliseconds: 15 s to connect and 30 s between reads. A slow server can therefore hold the
     * thread much longer than 30 s in total.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Returns the raw body. The result is null for any status of 400 or above.
     */
    public static String makePostUrlRequest(String url, ContentValues params, Context context) {
        return post(url, params, false);
    }

    public static JSONObject makePostUrlRequestJsonObject(String url, ContentValues params, Context context) {
        return toJsonObject(post(url, params, false));
    }

    /**
     * Like makePostUrlRequestJsonObject, but an error status still yields its JSON body, which
     * carries the reason the registration was refused.
     */
    public static JSONObject makePostUrlRequestJsonObjectRegister(String url, ContentValues params, Context context) {
        return toJsonObject(post(url, params, true));
    }

    /**
     * The body is trimmed before parsing, so a trailing newline still parses. A JSON object body
     * gives null, not an array.
     */
    public static JSONArray makePostUrlRequestJsonArray(String url, ContentValues params, Context context) {
        String body = post(url, params, false);
        if (body == null) return null;
        try {
            return new JSONArray(body.trim());
        } catch (Exception e) {
            Log.i(TAG, "Not a JSON array from " + url);
            return null;
        }
    }

    /**
     * GET with the parameters in the query string; null values are left out.
     */
    public static JSONObject makeGetUrlRequestJsonObject(String url, Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                appendParam(query, e.getKey(), e.getValue());
            }
        }
        String fullUrl = url;
        if (query.length() > 0) {
            // The separator depends on the URL: "a" with "y=2" gives "a?y=2"; "a?x=1" gives
            // "a?x=1&y=2"; "a?" or "a?x=1&" takes no separator.
            fullUrl += (url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?") + query;
        }
        HttpURLConnection conn = null;
        try {
            conn = open(fullUrl);
            // Error statuses give null without reading the error body.
            if (conn.getResponseCode() >= 400) return null;
            return toJsonObject(read(conn.getInputStream()));
        } catch (Exception e) {
            Log.i(TAG, "GET failed " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Downloads url into dirPath + fileName (one slash between them) and tells whether it worked.
     */
    public static boolean makeGetUrlRequestWriteFile(String url, String fileName, String dirPath) {
        // Missing arguments or a blank URL fail before any network work.
        if (url == null || url.trim().isEmpty() || fileName == null || dirPath == null) return false;
        // "/data" with "f.zip" and "/data/" with "f.zip" both give "/data/f.zip".
        String path = dirPath.endsWith("/") || fileName.startsWith("/") ? dirPath + fileName : dirPath + "/" + fileName;
        File file = new File(path);
        // The body is written to a .part file first, so the final name never holds a
        // half-downloaded file. An old file there is replaced only after the whole body has
        // arrived.
        File temp = new File(path + ".part");
        HttpURLConnection conn = null;
        try {
            conn = open(url.trim());
            if (conn.getResponseCode() >= 400) return false;
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // The old file is deleted first, because renameTo may fail when the target already
            // exists. The result is false if either step fails.
            return (!file.exists() || file.delete()) && temp.renameTo(file);
        } catch (Exception e) {
            Log.i(TAG, "Download failed " + url + ": " + e);
            // Removes the partial file on any exception, including a connection dropped
            // mid-stream.
            temp.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * acceptErrorBody decides what a status of 400 or more returns: the error stream's text when
     * true and a stream exists, otherwise null.
     */
    private static String post(String url, ContentValues params, boolean acceptErrorBody) {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.valueSet()) {
                // Null keys and null values are skipped. Other values are sent through
                // String.valueOf, so 3 becomes "3" and true becomes "true".
                if (e.getKey() == null || e.getValue() == null) continue;
                appendParam(body, e.getKey(), String.valueOf(e.getValue()));
            }
        }
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] bytes = body.toString().getBytes("UTF-8");
            // Content-Length is the count of UTF-8 bytes, not chars, so "é" counts 2.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // Reading the status completes the request. Any code from 400 up goes to the error
            // branch.
            int code = conn.getResponseCode();
            if (code >= 400) {
                return acceptErrorBody && conn.getErrorStream() != null ? read(conn.getErrorStream()) : null;
            }
            return read(conn.getInputStream());
        } catch (Exception e) {
            Log.i(TAG, "POST failed " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        return conn;
    }

    private static void appendParam(StringBuilder sb, String key, String value) {
        try {
            // The separator goes before every pair except the first, so a=1 and then b=2 give
            // "a=1&b=2".
            if (sb.length() > 0) sb.append('&');
            // Form encoding turns a space into "+" and "&" into "%26". An encoding failure drops
            // the pair silently.
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Buffers the whole body in memory and decodes it as UTF-8 whatever charset the response
     * declares. It closes the input stream but does not disconnect.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * A null body gives null at once, so a failed request and bad JSON both end as null for the
     * caller.
     */
    private static JSONObject toJsonObject(String body) {
        if (body == null) return null;
        try {
            return new JSONObject(body.trim());
        } catch (Exception e) {
            Log.i(TAG, "Not a JSON object: " + body);
            return null;
        }
    }
}
