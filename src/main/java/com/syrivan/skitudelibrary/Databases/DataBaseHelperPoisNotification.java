/*
 * Records each geofence notification as a row with resort, point, time and message group, and
 * returns the most recent one for a given resort and group. One helper is shared per process, and
 * both methods synchronize on it. Rows are only appended here, never updated or deleted, so the
 * table grows with each notification and the lookup picks the newest. A null message group is
 * stored and searched as an empty string, so a null insert and a null lookup match each other.
 */
package com.syrivan.skitudelibrary.Databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log of the geofence messages shown, so a message group is not notified again before its
 * frequency has passed.
 */
public class DataBaseHelperPoisNotification extends SQLiteOpenHelper {

    private static final String DB_NAME = "skitude_pois_notification";
    private static DataBaseHelperPoisNotification poisNotificationInstance;

    private DataBaseHelperPoisNotification(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized DataBaseHelperPoisNotification getInstance(Context context) {
        if (poisNotificationInstance == null) {
            poisNotificationInstance = new DataBaseHelperPoisNotification(context.getApplicationContext());
        }
        return poisNotificationInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement _id follows insertion order and breaks ties between rows with equal
        // timestamps.
        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, resort_id INTEGER, poi_id INTEGER, timestamp INTEGER, message_group TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void insertGeofenceToDB(int resortId, int poiId, long timestamp, String messageGroup) {
        ContentValues values = new ContentValues();
        values.put("resort_id", resortId);
        values.put("poi_id", poiId);
        values.put("timestamp", timestamp);
        // Null is stored as "", matching the lookup, which also maps null to "".
        values.put("message_group", messageGroup == null ? "" : messageGroup);
        getWritableDatabase().insert("notifications", null, values);
    }

    /**
     * The last notification of the resort's message group as {resort_id, poi_id, timestamp,
     * message_group} (timestamp in epoch seconds), or null when there is none.
     */
    public synchronized JSONObject getNotificationInDB(String resortId, String messageGroup) {
        JSONObject notification = null;
        // The resort id is bound as text, and SQLite applies the column's integer affinity, so
        // "12" matches 12. Ordering by timestamp, then _id, returns the newest row, with the later
        // insert winning a tie.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT resort_id, poi_id, timestamp, message_group FROM notifications"
                + " WHERE resort_id = ? AND message_group = ? ORDER BY timestamp DESC, _id DESC LIMIT 1",
                new String[]{resortId, messageGroup == null ? "" : messageGroup});
        if (cursor.moveToFirst()) {
            try {
                notification = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every value is put as a string, so the timestamp comes back as, for example,
                    // "120" and the caller must parse it.
                    notification.put(cursor.getColumnName(i), cursor.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return notification;
    }
}
