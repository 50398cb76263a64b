/*
 * Keeps each user's favourite resorts in a local SQLite table keyed by resort id and user name,
 * and can push one user's list to a remote endpoint. One helper per process is built on the
 * application context, and its methods synchronize on it, so the reads, writes and the sync's
 * local query do not interleave. The query text for checking, adding, removing and listing
 * favourites comes from QueryHelper. setFavorite changes only the local table; favoritesSync sends
 * the full current set for the stored user name each time, not individual changes.
 */
package com.syrivan.skitudelibrary.Databases;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;

import org.json.JSONObject;

/**
 * The user's favourite resorts (file fav_resorts), kept on the device and sent to the server.
 */
public class DataBaseHelperFavResorts extends SQLiteOpenHelper {

    private static final String DB_NAME = "fav_resorts";
    private static final String TAG = "FAVS";
    private static final String SYNC_URL = "https://data.api-host.example/users/setFavorites.php";
    private static DataBaseHelperFavResorts favResortsInstance;

    private DataBaseHelperFavResorts(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized DataBaseHelperFavResorts getInstance(Context context) {
        if (favResortsInstance == null) {
            // The application context is kept, so the shared helper never holds an activity.
            favResortsInstance = new DataBaseHelperFavResorts(context.getApplicationContext());
        }
        return favResortsInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE pair stops the same resort being stored twice for one user.
        db.execSQL("CREATE TABLE favorites (_id INTEGER, idUser TEXT, UNIQUE(_id, idUser))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized boolean existTableInFavResortsDB(String table) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        // True when sqlite_master lists a table of that name; the name is bound as a parameter,
        // not spliced into the SQL.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public synchronized boolean isfavorite(int idResort, String username, Context context) {
        Cursor cursor = getReadableDatabase().rawQuery(QueryHelper.getIsFavouriteResortQuery(idResort, username), null);
        // Any matching row counts as a favourite.
        boolean favorite = cursor.getCount() > 0;
        cursor.close();
        return favorite;
    }

    public synchronized void setFavorite(boolean favorite, int idResort, String username, Activity activity) {
        if (favorite) {
            getWritableDatabase().execSQL(QueryHelper.getInsertFavouriteResortQuery(idResort, username));
        } else {
            getWritableDatabase().execSQL(QueryHelper.getDeleteFavouriteResortQuery(idResort, username));
        }
    }

    /**
     * Sends the logged user's favourite resort ids to the server, which keeps that list. Runs on
     * the caller's (worker) thread.
     */
    public void favoritesSync(Context context) {
        String username = SharedPreferencesHelper.getInstance(context).getString("username", "");
        // With no stored user name there is nothing to send, and no request is made.
        if (username.isEmpty()) {
            return;
        }
        StringBuilder ids = new StringBuilder();
        // Only the local query holds the lock; the network call after it runs unlocked, so other
        // threads can use the database in the meantime.
        synchronized (this) {
            Cursor cursor = getReadableDatabase().rawQuery(QueryHelper.getFavouritesIdQuery(username), null);
            while (cursor.moveToNext()) {
                // Ids are comma-joined: rows 12 and 40 give "12,40". No favourites gives an empty
                // string, which is still sent.
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(cursor.getString(0));
            }
            cursor.close();
        }
        ContentValues params = new ContentValues();
        // The user name is sent Base64-encoded without line breaks, from its bytes in the platform
        // default charset.
        params.put("usernameb64", Base64.encodeToString(username.getBytes(), Base64.NO_WRAP));
        params.put("favorites", ids.toString());
        JSONObject response = HTTPFunctions.makePostUrlRequestJsonObject(SYNC_URL, params, context);
        // The response is only logged; whatever the server answers, local data is left as it is.
        Log.i(TAG, "favoritesSync: " + response);
    }
}
