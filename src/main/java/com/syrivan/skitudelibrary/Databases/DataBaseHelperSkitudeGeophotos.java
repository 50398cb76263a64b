/*
 * Keeps a local SQLite table of geo-tagged photos and videos and feeds the ones selected by the
 * QueryHelper null-url query to a timeline list and to the upload queue. A single shared instance
 * from getInstance copies a bundled database from the app assets on first use, opens it directly
 * and migrates older files step by step to version 5. Every method reaches the open handle through
 * getMyDataBase and runs its SQL inside a transaction. Rows are written by the insert methods,
 * listed by getNotSynchroGeophotos and queued by uploadGeophotosInCue. updateGeophotoUrl writes a
 * url for a given id.
 */
package com.syrivan.skitudelibrary.Databases;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Timeline.TimelineItem;
import com.syrivan.skitudelibrary.Utils.UploadQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Database copied to /data/data/com.syrivan.skitude/databases
 */

public class DataBaseHelperSkitudeGeophotos extends SQLiteOpenHelper {

    // The Android's default system path of your application database.
    private static String DB_PATH = "";
    private final String TAG = "Photos";
    /**
     * Used both as the asset name to copy from and as the file name in the database folder, so the
     * two must match.
     */
    private static String DB_NAME = "skitude_geophoto";
    private SQLiteDatabase myDataBase;
    /**
     * Target schema version; onUpgrade walks a file forward one step at a time until it reaches
     * it.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static DataBaseHelperSkitudeGeophotos SkitudeGeophotosInstance;
    /**
     * Type values given to timeline items; a row with a non-null isVideo becomes TYPE_VIDEO, and
     * any other row becomes TYPE_FOTO.
     */
    private static final String TYPE_FOTO = "foto";
    private static final String TYPE_VIDEO = "video";

    /**
     * Constructor
     * Opens the database, copying it from the application assets if it doesn't exist yet.
     *
     * @param context The Context within which to work, used to create the DB
     */

    private DataBaseHelperSkitudeGeophotos(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        // DB_PATH is static and rewritten here with a trailing slash, so DB_NAME can be appended
        // directly.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        Log.i(TAG, "constructor");
        if (checkDataBase()) {
            openDataBase();
        } else {
            try {
                createDataBase(context);
            } catch (IOException e) {
                Log.e(TAG, "copyDataBase failed", e);
                new File(DB_PATH + DB_NAME).delete();
            }
        }
    }

    /**
     * Create instance of DataBaseHelper if it does not exist
     *
     * @return The shared instance of DataBaseHelper
     */
    public synchronized static DataBaseHelperSkitudeGeophotos getInstance(Context context) {
        if (SkitudeGeophotosInstance == null) {
            SkitudeGeophotosInstance = new DataBaseHelperSkitudeGeophotos(context.getApplicationContext());
        }
        return SkitudeGeophotosInstance;
    }

    /**
     * Looks the name up in sqlite_master, so it is true only for an existing table, not an index
     * or view of that name; an exception is printed and leaves it false.
     */
    public boolean existTableInSkitudeGeophotosDatabase(String taula, Context c) {

        boolean db = false;

        SQLiteDatabase sqldb = this.getMyDataBase();
        // The table name is bound as a parameter rather than concatenated into the SQL.
        String SQL_STATEMENT = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";

        try {
            sqldb.beginTransaction();

            Cursor myCursorExistent = sqldb.rawQuery(SQL_STATEMENT, new String[]{String.valueOf(taula)});

            if (myCursorExistent.getCount() > 0)
                db = true;
            myCursorExistent.close();

            sqldb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqldb.endTransaction();
        }
        return db;
    }

    /**
     * Check if BD existing
     *
     * @return true if exists, false if not
     */

    private boolean checkDataBase() {
        Log.i(TAG, "checkDataBase");
        File dbFile = new File(DB_PATH + DB_NAME);
        return dbFile.exists();
    }

    /**
     * Copies the bundled database to the system folder first, then opens the copied file.
     */

    private void createDataBase(Context context) throws IOException {
        Log.i(TAG, "createDataBase");
        copyDataBase(context);
        this.openDataBase();
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring ByteStream.
     */

    private void copyDataBase(Context c) throws IOException {
        Log.i(TAG, "copyDataBase");
        // Open your local db as the input stream
        InputStream myInput = c.getAssets().open(DB_NAME);
        // Path to the just created empty db
        String outFileName =   DB_PATH + DB_NAME;
        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        Log.i(TAG, "Copying the tracking database to " + outFileName);
        // Transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public void openDataBase() {
        Log.i(TAG, "openDataBase");
        // Open the database
        try {
            myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
            // Unlike the contacts helper, version 0 also calls onUpgrade, but onUpgrade has no
            // branch for 0, so such a file is left unchanged.
            if (myDataBase.getVersion() < DATABASE_VERSION) {
                onUpgrade(myDataBase, myDataBase.getVersion(), DATABASE_VERSION);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Falls back to the helper-managed database, which goes through this class's onCreate
            // and onUpgrade instead of the copied file.
            myDataBase = this.getReadableDatabase();
        }
    }

    /**
     * Synchronized with close and the synchronized query methods, so a null handle is reopened by
     * only one thread at a time.
     */
    private synchronized SQLiteDatabase getMyDataBase() {
        SQLiteDatabase db;
        if (myDataBase != null) {
            db = myDataBase;
        } else {
            openDataBase();
            db = myDataBase;
        }
        return db;
    }

    @Override
    public synchronized void close() {
        Log.i(TAG, "close");
        if (myDataBase != null) myDataBase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate (skitude geophotos): getVersion is " + db.getVersion());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade (skitude geophotos): The db needs upgrading. The current version is " + oldVersion +
                ". It will be upgraded to " + newVersion);
        // The local counter, not the stored version, drives the chain, so one call runs every
        // later step. Example: a version 3 file adds challenge_id and is set to 4, then adds
        // timestamp and time and is set to 5.
        int currentVersion = oldVersion;

        if (currentVersion == 1) {
            db.execSQL("ALTER TABLE geophotos ADD COLUMN url TEXT;");
            currentVersion = 2;
            // The first two steps store DATABASE_VERSION and the third stores 4. Starting from 1,
            // the stored value goes 5, 5, 4 and ends at 5 after the last step.
            db.setVersion(DATABASE_VERSION);
        }
        if (currentVersion == 2) {
            db.execSQL("ALTER TABLE geophotos ADD COLUMN isVideo TEXT;");
            currentVersion = 3;
            db.setVersion(DATABASE_VERSION);
        }
        if (currentVersion == 3) {
            db.execSQL("ALTER TABLE geophotos ADD COLUMN challenge_id INTEGER;");
            currentVersion = 4;
            db.setVersion(currentVersion);
        }
        if (currentVersion == 4) {
            db.execSQL("ALTER TABLE geophotos ADD COLUMN timestamp INTEGER;");
            db.execSQL("ALTER TABLE geophotos ADD COLUMN time TEXT;");
            db.setVersion(DATABASE_VERSION);
            Log.i(TAG, "onUpgrade (skitude geophotos): Columns added");
        }
    }

    /**
     * Builds one TimelineItem per row returned by the QueryHelper null-url query; the username is
     * the parameter rather than a column, and an exception returns the items built so far.
     */
    public synchronized ArrayList<TimelineItem> getNotSynchroGeophotos(String username) {
        SQLiteDatabase sqldb = getMyDataBase();
        String SQL_STATEMENT = QueryHelper.getNullUrlGeophotosQuery();
        ArrayList<TimelineItem> localPhotos = new ArrayList<>();
        TimelineItem i;
        try {
            sqldb.beginTransaction();
            Cursor cursor = sqldb.rawQuery(SQL_STATEMENT, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    i = new TimelineItem();
                    i.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    // The stored path is parsed as a Uri for display; the layout is fixed to
                    // vertical and the item is marked local.
                    i.setImageUri(Uri.parse(cursor.getString(cursor.getColumnIndex("path"))));
                    i.setLayout("vertical");
                    i.setUserName(username);
                    i.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
                    // Longitude is read from the column named long.
                    i.setLon(cursor.getDouble(cursor.getColumnIndex("long")));
                    // The timestamp is filled from the _id column, read as an int.
                    i.setTimestamp(cursor.getInt(cursor.getColumnIndex("_id")));
                    i.setActivityName(cursor.getString(cursor.getColumnIndex("name")));
                    i.setIsLocal(true);
                    // Any non-null isVideo value, whatever its text, marks the row as a video.
                    if (cursor.getString(cursor.getColumnIndex("isVideo")) != null) {
                        i.setType(TYPE_VIDEO);
                    } else {
                        i.setType(TYPE_FOTO);
                    }
                    localPhotos.add(i);
                } while (cursor.moveToNext());
            }
            cursor.close();
            sqldb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }
        return localPhotos;
    }

    /**
     * Adds the geophotos that have no url yet to the upload queue.
     *
     * @param context
     */
    public synchronized void uploadGeophotosInCue(Context context) {
        // Walks the same rows as getNotSynchroGeophotos and adds one photo operation per row to
        // the UploadQueue, all while the transaction is open.
        SQLiteDatabase sqldb = getMyDataBase();
        try {
            sqldb.beginTransaction();
            Cursor myCursor = sqldb.rawQuery(QueryHelper.getNullUrlGeophotosQuery(), null);
            String photoTimestamp, photoTime, photoLatitude, photoLongitude, photoIdTrack, photoDate, idResort, path, photoName;
            HashMap<String, String> hash;
            int challenge_id;
            if (myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                    photoTimestamp = "";
                    // The index check covers a schema that lacks the timestamp or time column;
                    // such rows, or NULL values, leave the field empty so the key is omitted
                    // below.
                    if (myCursor.getColumnIndex("timestamp") != -1 && !myCursor.isNull(myCursor.getColumnIndex("timestamp"))) {
                        photoTimestamp = myCursor.getString(myCursor.getColumnIndex("timestamp"));
                    }
                    photoTime = "";
                    if (myCursor.getColumnIndex("time") != -1 && !myCursor.isNull(myCursor.getColumnIndex("time"))) {
                        photoTime = myCursor.getString(myCursor.getColumnIndex("time"));
                    }
                    photoLatitude = myCursor.getString(myCursor.getColumnIndex("lat"));
                    photoLongitude = myCursor.getString(myCursor.getColumnIndex("long"));
                    photoIdTrack = myCursor.getString(myCursor.getColumnIndex("id_track"));
                    photoDate = myCursor.getString(myCursor.getColumnIndex("date"));
                    idResort = myCursor.getString(myCursor.getColumnIndex("id_resort"));
                    path = myCursor.getString(myCursor.getColumnIndex("path"));
                    photoName = myCursor.getString(myCursor.getColumnIndex("name"));
                    // A challenge_id read as 0 is treated as no challenge, so the key is left out
                    // of the upload map.
                    challenge_id = myCursor.getInt(myCursor.getColumnIndex("challenge_id"));
                    hash = new HashMap<>();
                    hash.put("id_resort", idResort);
                    hash.put("date", photoDate);
                    hash.put("path", path);
                    hash.put("name", photoName);
                    hash.put("id_track", photoIdTrack);
                    hash.put("lat", photoLatitude);
                    hash.put("long", photoLongitude);
                    // The local timestamp is sent under the key app_timestamp, not timestamp.
                    if (!photoTimestamp.isEmpty()) {
                        hash.put("app_timestamp", photoTimestamp);
                    }
                    if (!photoTime.isEmpty()) {
                        hash.put("time", photoTime);
                    }
                    if (challenge_id != 0) {
                        hash.put("challenge_id", String.valueOf(challenge_id));
                    }
                    Log.i("Tram", "Upload File " + myCursor.getPosition());
                    // Keyed by the timestamp when present, otherwise by _id. Example: _id 42 with
                    // no timestamp gives key "42"; the same row with timestamp 1500 gives "1500".
                    UploadQueue.getInstance().addOperation(context, "photo", hash,
                            photoTimestamp.isEmpty() ? myCursor.getString(myCursor.getColumnIndex("_id")) : photoTimestamp);
                    myCursor.moveToNext();
                }
            }
            myCursor.close();
            sqldb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }
    }

    /**
     * Runs the QueryHelper url update for idGeophoto with the given response; a failure is rolled
     * back and rethrown.
     */
    public synchronized void updateGeophotoUrl(String response, String idGeophoto) {
        SQLiteDatabase sqldb = getMyDataBase();
        try {
            sqldb.beginTransaction();
            sqldb.execSQL(QueryHelper.UpdateUrlGeophotoWithId(response, idGeophoto));
            sqldb.setTransactionSuccessful();
        } finally {
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }
    }

    /**
     * Stores a photo row built by QueryHelper. An exception is logged and swallowed, so a failed
     * insert is rolled back without reaching the caller.
     */
    public synchronized void executeInsertQuery(long idPhoto, String namePhoto, String date, String time, long timestamp, int id_track, double lat, double lon, String path, Context context) {

        SQLiteDatabase sqldb = getMyDataBase();

        try {
            sqldb.beginTransaction();
            sqldb.execSQL(QueryHelper.InsertImageIntoGeophotosDB(idPhoto, namePhoto, date, time, timestamp, id_track, lat, lon, path));
            sqldb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.i("Tram", "Insert query fail: " + e);
            e.printStackTrace();
        } finally {
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }
    }

    /**
     * Stores a video row built by QueryHelper; unlike the photo insert, a failure is rolled back
     * and rethrown.
     */
    public synchronized void executeInsertVideoQuery(long idVideo, String nameVideo, String date, String time, long timestamp, double lat, double lon, String path, Context context) {

        SQLiteDatabase sqldb = getMyDataBase();

        // beginTransaction is called before the try, so if it throws, the finally block never
        // runs.
        sqldb.beginTransaction();
        try {

            sqldb.execSQL(QueryHelper.InsertVideoIntoGeophotosDB(idVideo, nameVideo, date, time, timestamp, lat, lon, path));

            sqldb.setTransactionSuccessful();
        } finally {
            if (sqldb.inTransaction())
                sqldb.endTransaction();
        }
    }


}
