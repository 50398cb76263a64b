/*
 * Keeps the local contact table in step with the server through three server calls that share one
 * parameter builder. updateContactsDB fetches the full list, wipes the table and reinserts every
 * contact except pending requests, which it returns instead. confirmContact and deleteContact post
 * on a new thread. Confirming refreshes the table only after a success, while deleting removes the
 * local row first and ignores the server's answer.
 */
package com.syrivan.skitudelibrary.FamilyAndFriends;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeFF;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Contacts ("family and friends") kept in step with the server.
 */
public class UtilsFandF {

    private static final String TAG = "UtilsFandF";
    private static final String URL_GET_CONTACTS = "https://data.backend.example/ff/getContacts.php?";
    private static final String URL_CONFIRM_CONTACT = "https://data.backend.example/ff/confirmContact.php?";
    private static final String URL_DELETE_CONTACT = "https://data.backend.example/ff/deleteContact.php?";

    /**
     * Blocking. Replaces the local contacts with the server's list and returns the users whose
     * request waits for this user's confirmation (status 0), or null when the server gave no list.
     */
    public static ArrayList<String> updateContactsDB(String username, String sessionid, Context context) throws JSONException {
        JSONObject json = HTTPFunctions.makePostUrlRequestJsonObject(URL_GET_CONTACTS, contactParams(username, sessionid, null), context);
        // A failed request or any result other than "success" leaves the local table untouched,
        // since the delete below is not reached.
        if (json == null || !"success".equals(json.optString("result"))) {
            return null;
        }
        JSONArray contacts = json.optJSONArray("contacts");
        ArrayList<String> waiting = new ArrayList<>();
        DataBaseHelperSkitudeFF db = DataBaseHelperSkitudeFF.getInstance(context);
        // The table is cleared before the loop, so a JSONException thrown partway, for example by
        // a contact without "username", leaves only the contacts inserted so far.
        db.deleteAllContacts();
        // A missing "contacts" array still clears the table and returns an empty list.
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject c = contacts.getJSONObject(i);
            String contactName = c.getString("username");
            // A contact without "status" counts as 1 and is stored; only status 0 is diverted to
            // the returned list, and those contacts are never stored.
            int status = c.optInt("status", 1);
            if (status == 0) {
                waiting.add(contactName);
                continue;
            }
            db.insertContactToDB(c.optString("currentimage"), contactName, username, c.optString("profileimage"),
                    c.optString("personalmessage"), status, c.optDouble("lat", 0), c.optDouble("lon", 0),
                    c.optDouble("location_timestamp", 0));
        }
        return waiting;
    }

    /**
     * Accepts contact's request; the server call runs on its own thread, then the local list is
     * refreshed.
     */
    public static void confirmContact(final String username, final String sessionid, final String contact, Context context) {
        // The application context is captured so the thread keeps no reference to an activity
        // passed in.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = HTTPFunctions.makePostUrlRequestJsonObject(URL_CONFIRM_CONTACT, contactParams(username, sessionid, contact), appContext);
                if (json != null && "success".equals(json.optString("result"))) {
                    try {
                        // Runs on this same background thread, so the blocking refresh stays off
                        // the caller's thread; its returned list is ignored.
                        updateContactsDB(username, sessionid, appContext);
                    } catch (JSONException e) {
                        Log.i(TAG, "Contacts refresh failed: " + e);
                    }
                }
            }
        }).start();
    }

    /**
     * Removes contact from the local list at once and from the server on its own thread (also
     * used to reject a request).
     */
    public static void deleteContact(final String username, final String sessionid, final String contact, Context context) {
        final Context appContext = context.getApplicationContext();
        // The local row goes first, synchronously, so it is gone even if the server call later
        // fails.
        DataBaseHelperSkitudeFF.getInstance(appContext).deleteContactFromDB(contact, username);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HTTPFunctions.makePostUrlRequestJsonObject(URL_DELETE_CONTACT, contactParams(username, sessionid, contact), appContext);
            }
        }).start();
    }

    private static ContentValues contactParams(String username, String sessionid, String contact) {
        ContentValues params = new ContentValues();
        params.put("username", username);
        params.put("sessionid", sessionid);
        // A null contact, as in updateContactsDB, leaves out "unamecontact", so only the user's
        // credentials are sent.
        if (contact != null) {
            params.put("unamecontact", contact);
        }
        return params;
    }
}
