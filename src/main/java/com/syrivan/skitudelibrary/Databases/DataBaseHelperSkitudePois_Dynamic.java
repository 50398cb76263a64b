/*
 * Keeps one per-resort SQLite file named pois in the app's database folder. It can replace that
 * file with a zipped copy fetched for the current resort id, and it turns the file's tables into
 * map items, polylines, geofences and navigator vertices. A shared instance from getInstance holds
 * the open handle, getMyDataBase reopens it after unzipDB has closed it, and unzipDB clears the
 * shared instance so the next getInstance builds a fresh helper. The slope, lift and route loaders
 * each create a map from item key to an empty node list, and the matching node loader and line
 * builder then fill and read that map, so each loader must run before its node and line methods.
 * Slope and lift loads also record the opening state of each row they read in
 * openInstallationsIds, keyed by row id.
 */
package com.syrivan.skitudelibrary.Databases;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.syrivan.skitudelibrary.Geofencing.PoligonGeofence;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Navigator.VertexPoi;
import com.syrivan.skitudelibrary.POIs.ItemLine;
import com.syrivan.skitudelibrary.POIs.ItemPOI;
import com.syrivan.skitudelibrary.POIs.ItemPiste;
import com.syrivan.skitudelibrary.POIs.ItemPisteNode;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * The SQLiteOpenHelper side is used for the getReadableDatabase fallback and for close. onCreate
 * and onUpgrade are empty, so a table exists only if the file on disk already holds it, which is
 * why several readers check for a table first.
 */
public class DataBaseHelperSkitudePois_Dynamic extends SQLiteOpenHelper {

    //The Android's default system path of your application database.
    private static String DB_PATH = "";
    /**
     * Shared instance handed out by getInstance. unzipDB sets it back to null, so the next
     * getInstance call builds a new helper, and that constructor rewrites DB_PATH and opens the
     * file again.
     */
    private static DataBaseHelperSkitudePois_Dynamic skitudePoisInstance = null;
    /**
     * Used both as the SQLiteOpenHelper database name and as the file name joined to DB_PATH, with
     * no extension, so both refer to the same file in the database folder.
     */
    private static final String DB_NAME = "pois";
    /**
     * Direct handle opened by openDataBase. unzipDB closes it and sets it to null before swapping
     * the file, and getMyDataBase reopens it on the next use.
     */
    private SQLiteDatabase myDataBase;
    private String TAG = "TrackingDB";
    /**
     * Volatile because isDownloading reads it without taking the instance lock while unzipDB,
     * which holds that lock, writes it.
     */
    private volatile boolean isDownlading = false;
    /**
     * Maps a slope or lift row _id to its opening state, where 1 is the default and 0 is closed.
     * Slope and lift loads add to it but never clear it, so ids from earlier loads stay, and the
     * getter hands out this same live map.
     */
    private Map<Integer, Integer> openInstallationsIds = new HashMap<>();
    /**
     * Each node map stays null until its loader first runs: getSlopesFromDatabase fills
     * pistesAmbNodes, getLiftsFromDatabase fills remuntadorsAmbNodes and getRoutesFromDatabase
     * fills rutesAmbNodes. Each loader replaces its map with a new one, so node lists from a
     * previous load are dropped.
     */
    private Map<ItemPiste, List<ItemPisteNode>> pistesAmbNodes;
    private Map<ItemPiste, List<ItemPisteNode>> remuntadorsAmbNodes;
    private Map<ItemPiste, List<ItemPisteNode>> rutesAmbNodes;

    /**
     * Each construction overwrites the static DB_PATH and opens the file at once, so the handle
     * exists before the first query.
     */
    public DataBaseHelperSkitudePois_Dynamic(Context context) {

        super(context, DB_NAME, null, 1);
        // For example, if getDatabasePath returns .../databases/pois, the parent is .../databases
        // and DB_PATH becomes .../databases/, to which every file path here appends a name.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";

        // Because openDataBase uses CREATE_IF_NECESSARY, an empty file is created here when
        // nothing has been downloaded yet. checkDataBase then reports true even though no tables
        // exist.
        openDataBase();
    }

    /**
     * The getters return the live maps, so callers see later loads. The node maps are null until
     * their loaders have run.
     */
    public Map<Integer,Integer> getOpenInstallationsIds()
    {
        return this.openInstallationsIds;
    }

    public Map<ItemPiste,List<ItemPisteNode>> getPistesAmbNodes()
    {
        return this.pistesAmbNodes;
    }


    public Map<ItemPiste,List<ItemPisteNode>> getRemuntadorsAmbNodes()
    {
        return this.remuntadorsAmbNodes;
    }

    public Map<ItemPiste,List<ItemPisteNode>> getRutesAmbNodes()
    {
        return this.rutesAmbNodes;
    }


    /**
     * Synchronized lazy creation. The context is used only when no instance exists, and later
     * calls return the cached helper whatever context they pass.
     */
    public static synchronized DataBaseHelperSkitudePois_Dynamic getInstance(Context context) {
        if (skitudePoisInstance == null) {
            skitudePoisInstance = new DataBaseHelperSkitudePois_Dynamic(context);
        }
        return skitudePoisInstance;
    }

    /**
     * Check if the database file already exists.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        Log.i(TAG, "checkDataBase");
        // This only tests whether the file exists, not whether it holds data. openDataBase creates
        // the file on demand, so callers that need a table also call
        // existTableInSkitudePoisDynamic.
        File dbFile = new File(DB_PATH + DB_NAME);
        return dbFile.exists();
    }

    /**
     * Opens the local database, falling back to the readable database if it can't be opened.
     */
    public synchronized void openDataBase()  {
        Log.i(TAG, "openDataBase");

        try {
            // Opens the file read-write and creates it when missing. NO_LOCALIZED_COLLATORS skips
            // setting up locale collation for the file, so it opens without adding locale metadata
            // to it.
            myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLException e) {
            Log.i(TAG, "openDataBase exception: " + e);
            e.printStackTrace();
            // When the direct open throws an SQLException, the helper's own database of the same
            // name is opened read-only through SQLiteOpenHelper at version 1, which runs the empty
            // onCreate if it is new.
            myDataBase = getReadableDatabase();
        }
    }

    /**
     * Reopens lazily when unzipDB has set the handle to null during a file swap. Every query
     * method here fetches its handle through this method rather than reading the field.
     */
    public synchronized SQLiteDatabase getMyDataBase() {
        if (myDataBase != null) {
            return myDataBase;
        } else {
            openDataBase();
            return myDataBase;
        }
    }

    @Override
    public synchronized void close() {
        Log.i(TAG, "close");
        if (myDataBase != null) {
            myDataBase.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Comprova si existeix una determinada taula dins la base de dades.
     */
    public synchronized boolean existTableInSkitudePoisDynamic(String taula) {
        // Starts false, and any exception keeps it false, so a failed lookup reads the same as a
        // missing table.
        boolean db = false;
        SQLiteDatabase sqldb = this.getMyDataBase();
        // The table name is bound as a parameter to the sqlite_master lookup rather than joined
        // into the SQL text.
        String SQL_STATEMENT = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        Cursor myCursorExistent;
        try {
            // The lookup runs inside a transaction that the finally block always ends, so callers
            // may start their own transaction after this returns, as getPoisFromDatabase and
            // addResortCircularGeofences do.
            sqldb.beginTransaction();
            myCursorExistent = sqldb.rawQuery(SQL_STATEMENT, new String[]{String.valueOf(taula)});
            if (myCursorExistent.getCount() > 0) {
                // La taula existeix.
                db = true;
            }
            myCursorExistent.close();
            sqldb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqldb.endTransaction();
        }
        return db;
    }

    public synchronized double getDBVersion() {
        // Returns 0 when the query throws or has no rows. On an empty cursor moveToFirst fails,
        // getDouble then throws, and the catch leaves 0. With several rows, the value from the
        // last row is kept.
        double DBVersion = 0;
        Cursor myCursorExistent = null;
        SQLiteDatabase sqldb = this.getMyDataBase();
        String SQL_STATEMENT = QueryHelper.getPoisDBVersionQuery();

        try {
            sqldb.beginTransaction();
            myCursorExistent = sqldb.rawQuery(SQL_STATEMENT, null);
            myCursorExistent.moveToFirst();
            do {
                DBVersion = myCursorExistent.getDouble(myCursorExistent.getColumnIndex("_value"));
            } while (myCursorExistent.moveToNext());
            myCursorExistent.close();
            sqldb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The checks are needed because beginTransaction itself may not have run, and because
            // the cursor is already closed on the success path.
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
            if (myCursorExistent != null && !myCursorExistent.isClosed()) {
                myCursorExistent.close();
            }
        }
        return DBVersion;
    }

    /**
     * Fetches the zip for Globalvariables.getIdResort, writes the bytes of each entry to the
     * single path DB_PATH + DB_NAME, and reopens the file. Entry names are ignored, so with
     * several entries the last one wins. The method holds the instance lock throughout the network
     * transfer, so other synchronized methods wait, while unsynchronized readers such as
     * getSlopesFromDatabase do not.
     */
    public synchronized void unzipDB(Context context) {

        Log.i(TAG, "UNzip");

        ZipInputStream zipInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // Set before any network work, so isDownloading reports true from the first byte until
            // one of the three places below clears it.
            isDownlading = true;
            URLConnection urlConnection;
            String mirror = "https://cdn.example/app_resorts_pois/pois_";
            // The file name is pois_ plus the resort id plus .sqlite.zip. For resort id 12, for
            // example, it requests pois_12.sqlite.zip.
            URL finalUrl = new URL(mirror + Globalvariables.getIdResort() + ".sqlite.zip");
            // openConnection does not contact the server yet; the request happens when the content
            // type or the input stream is first asked for.
            urlConnection = finalUrl.openConnection();

            // Only a response with exactly the content type "application/zip" is unpacked;
            // anything else leaves the current file untouched and only clears isDownlading.
            // A null content type throws, and the catch below clears the flag.
            if (urlConnection.getContentType().equals("application/zip")) {
                zipInputStream = new ZipInputStream(urlConnection.getInputStream());
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                // Each entry is read to its end before the next getNextEntry call, and the loop
                // stops when getNextEntry returns null.
                while (zipEntry != null) {
                    //for each entry to be extracted
                    //make sure the directories exist
                    File innerDirectory = new File(DB_PATH);
                    // mkdirs creates the database folder when it is missing and does nothing when
                    // it exists, so the output stream below can open its file.
                    innerDirectory.mkdirs();
                    //find where we have to store the input
                    String innerFileName = DB_PATH + DB_NAME;
                    File innerFile = new File(innerFileName);

                    FileOutputStream outputStream;
                    // When a file is already there, the bytes go to a temp file first. The live
                    // file stays intact until the temp is complete, and only then is the open
                    // handle closed and the file replaced.
                    if (innerFile.exists()) {
                        Log.i(TAG, "The Entry already exits!");
                        //The entry is written to a temp file and then moved over the closed existing database
                        Log.i(TAG, "The Entry is a file..");
                        // The temp file sits next to the database and is renamed onto it, or deleted
                        // by copy once its bytes are moved.
                        String innerTempFileName = DB_PATH + "temp_" + DB_NAME;
                        File innerTempFile = new File(innerTempFileName);
                        outputStream = new FileOutputStream(innerTempFile.getPath());
                        bufferedOutputStream = new BufferedOutputStream(outputStream, 2048);

                        byte[] buffer = new byte[2048];
                        int count;

                        // ZipInputStream.read returns -1 at the end of the current entry rather
                        // than the whole stream, so this loop copies exactly one entry.
                        while ((count = zipInputStream.read(buffer, 0, 2048)) != -1)
                            bufferedOutputStream.write(buffer, 0, count);

                        bufferedOutputStream.flush();
                        // Closing the buffered stream also closes the FileOutputStream under it,
                        // so the temp file is fully written before the rename.
                        bufferedOutputStream.close();

                        //COPIA DELS FITXERS.
                        if (myDataBase != null) {
                            // The handle is closed and set to null before the file is replaced, so
                            // no open connection still points at the old file. getMyDataBase
                            // reopens it on demand.
                            myDataBase.close();
                            myDataBase = null;
                        }
                        // renameTo reports failure by returning false rather than throwing. In
                        // that case copy writes the temp bytes over the original and then deletes
                        // the temp.
                        if (!innerTempFile.renameTo(innerFile)) {
                            copy(innerFile, innerTempFile);//Copia al fitxer original.
                        }


                    } else {

                        // With no file at the path, the entry streams straight into it, and no
                        // handle is closed on this branch.
                        Log.i(TAG, "The Entry is a file..");
                        //write the current file

                        //Sino existeix.
                        outputStream = new FileOutputStream(innerFile);
                        bufferedOutputStream = new BufferedOutputStream(outputStream, 2048);

                        byte[] buffer = new byte[2048];
                        int count;

                        while ((count = zipInputStream.read(buffer, 0, 2048)) != -1)
                            bufferedOutputStream.write(buffer, 0, count);

                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                    }

                    // closeEntry skips any unread rest of the entry so that getNextEntry starts at
                    // the next one.
                    zipInputStream.closeEntry();
                    //read the next entry from input
                    zipEntry = zipInputStream.getNextEntry();
                }
                //we are done with all the files
                zipInputStream.close();
                isDownlading = false;
                // Clearing the shared instance makes the next getInstance build and open a new
                // helper, while the code below reopens this object so existing holders of it also
                // read the new file.
                skitudePoisInstance = null;
                if (myDataBase != null) {
                    myDataBase.close();
                }
                // openDataBase replaces the closed handle with a new one on the fresh file.
                openDataBase();
            }
            // Reached both after unpacking and when the content type is not a zip, so the flag is
            // cleared on both paths.
            isDownlading = false;
        } catch (Exception e) {
            // Network errors, file errors and a null content type all end here. The streams are
            // closed quietly and the flag is cleared. The handle may already be closed and null at
            // this point, and getMyDataBase then reopens it on its next use.
            Log.i(TAG, "DOwnloading exception: " + e);
            e.printStackTrace();
            Utils.closeQuietly(bufferedOutputStream);
            Utils.closeQuietly(zipInputStream);
            isDownlading = false;
        }
    }


    /**
     * The first argument is the destination and the second is the source. The destination is
     * truncated and overwritten with the source bytes, and the source file is deleted afterwards.
     */
    public synchronized void copy(File dataBase, File tempDataBase) throws IOException {
        Log.i(TAG, "Start coping..");
        // Opening a FileOutputStream on an existing file truncates it, so the destination is
        // emptied before the copy starts.
        FileOutputStream dataBaseStream = new FileOutputStream(dataBase);
        FileInputStream tempDataBaseoutStream = new FileInputStream(tempDataBase);
        try {
            FileChannel inChannel = tempDataBaseoutStream.getChannel();
            FileChannel outChannel = dataBaseStream.getChannel();
            // Copies the whole source from offset 0 through channels, without a user-space buffer.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            dataBaseStream.close();
            tempDataBaseoutStream.close();
        } finally {
            Utils.closeQuietly(dataBaseStream);
            Utils.closeQuietly(tempDataBaseoutStream);
        }

        try {
            // The result of delete is not checked, so a temp file that cannot be deleted is left
            // in place without notice.
            tempDataBase.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "File copyed..");
    }

    /**
     * Not synchronized, so callers can poll it while unzipDB holds the instance lock.
     */
    public boolean isDownloading() {
        return this.isDownlading;
    }

    /**
     * Get the geofences contained in the DB.
     */
    public synchronized ArrayList<Geofence> addResortCircularGeofences() {

        // The list is returned empty when the file or the POI_activation table is missing, or when
        // no handle can be had.
        ArrayList<Geofence> mGeofenceList = new ArrayList<>();

        // Both checks are needed because the file can exist without the table, since openDataBase
        // may have created it empty.
        if (!checkDataBase() || !existTableInSkitudePoisDynamic("POI_activation")) {
            return mGeofenceList;
        }


        SQLiteDatabase sqldb = this.getMyDataBase();
        if (sqldb == null) {
            return mGeofenceList;
        }


        Cursor myCursorExistent = null;
        String SQL_STATEMENT = "SELECT * FROM " + "POI_activation";
        try {
            sqldb.beginTransaction();

            myCursorExistent = sqldb.rawQuery(SQL_STATEMENT, null);

            // The count check matters because the do-while reads the first row before it tests
            // anything, and that would throw on an empty cursor.
            if (myCursorExistent.getCount() > 0) {
                myCursorExistent.moveToFirst();//Primer registre

                do {

                    // Each row has its own try, so a row with bad JSON or a missing column is
                    // skipped and the loop goes on to the next row.
                    try {

                        // The description must be the text of a JSON object. Rows with a null or
                        // empty description produce neither a geofence nor a stored object.
                        String message = myCursorExistent.getString(myCursorExistent.getColumnIndex("description"));
                        double lat = myCursorExistent.getDouble(myCursorExistent.getColumnIndex("lat"));
                        double lon = myCursorExistent.getDouble(myCursorExistent.getColumnIndex("lon"));
                        // getInt returns 0 for a null column, so a null radius cannot be told
                        // apart here. The separate null check below tests it as a string.
                        int radious = myCursorExistent.getInt(myCursorExistent.getColumnIndex("radious"));

                        if (message != null && !message.isEmpty()) {
                            JSONObject mainObject = new JSONObject(message);
                            // These puts overwrite any keys of the same name that the description
                            // JSON already had. org.json removes a key when it is given a null
                            // value, so a null column leaves that key absent.
                            mainObject.put("id", myCursorExistent.getString(myCursorExistent.getColumnIndex("_id")));
                            mainObject.put("resort_id", myCursorExistent.getString(myCursorExistent.getColumnIndex("resort_id")));

                            mainObject.put("message_group", myCursorExistent.getString(myCursorExistent.getColumnIndex("message_group")));

                            mainObject.put("type", myCursorExistent.getString(myCursorExistent.getColumnIndex("type")));

                            // Only subtype and timezone are checked for null first. The other
                            // columns rely on put removing or skipping null values.
                            if (myCursorExistent.getString(myCursorExistent.getColumnIndex("subtype")) != null) {
                                mainObject.put("subtype", myCursorExistent.getString(myCursorExistent.getColumnIndex("subtype")));
                            }

                            mainObject.put("timestamp", myCursorExistent.getString(myCursorExistent.getColumnIndex("timestamp")));

                            mainObject.put("freq", myCursorExistent.getString(myCursorExistent.getColumnIndex("freq")));

                            mainObject.put("week_days", myCursorExistent.getString(myCursorExistent.getColumnIndex("week_days")));

                            mainObject.put("publishstart", myCursorExistent.getString(myCursorExistent.getColumnIndex("publishstart")));

                            mainObject.put("publishend", myCursorExistent.getString(myCursorExistent.getColumnIndex("publishend")));

                            mainObject.put("publishtimestart", myCursorExistent.getString(myCursorExistent.getColumnIndex("publishtimestart")));

                            mainObject.put("publishtimeend", myCursorExistent.getString(myCursorExistent.getColumnIndex("publishtimeend")));


                            if ((myCursorExistent.getString(myCursorExistent.getColumnIndex("timezone")) != null)) {

                                mainObject.put("timezone", myCursorExistent.getString(myCursorExistent.getColumnIndex("timezone")));

                            }

                            // A null radius becomes 100 and anything of 100 or more is capped at
                            // 100, while smaller values pass unchanged. For example, 250 becomes
                            // 100, 40 stays 40 and null becomes 100.
                            if ((myCursorExistent.getString(myCursorExistent.getColumnIndex("radious")) == null)) {
                                radious = 100;
                            } else if (radious >= 100) {
                                radious = 100;
                            }

                            mGeofenceList.add(new Geofence.Builder()
                                    // Set the request ID, string to identify the geofence.
                                    .setRequestId(myCursorExistent.getString(myCursorExistent.getColumnIndex("_id")))
                                            // Set the circular region of this geofence.
                                    .setCircularRegion(
                                            lat,
                                            lon,
                                            radious
                                    )
                                            // Set the expiration duration of the geofence.
                                    .setExpirationDuration(-1)//-1 means it wont expire.
                                            // Set the transition types of interest. Alerts are only generated for these
                                            // transition. Only entry transitions are tracked.
                                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                            // Create the geofence.
                                    .build()
                            );

                            //We store it for future usage of notifications
                            Globalvariables.getGeofenceList().add(mainObject);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (myCursorExistent.moveToNext());
            }
            // The cursor is closed and the transaction marked successful only when no exception
            // escaped the loop. The finally block then ends the transaction either way.
            myCursorExistent.close();
            sqldb.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }
        return mGeofenceList;

    }

    /**
     * Builds one ItemPOI per row of POI for the current resort and season, with an icon name, a
     * translated type and a distance from the given lat and lon. There is no catch here, so
     * exceptions reach the caller after the finally block ends the transaction.
     */
    public synchronized ArrayList<ItemPOI> getPoisFromDatabase(Context context, double lat, double lon){

        ArrayList<ItemPOI> poiArrayList = new ArrayList<ItemPOI>();
        SQLiteDatabase sqldb = this.getMyDataBase();

        Cursor myCursor = null;
        Resources res = context.getResources();
        ItemPOI p;


        try {
            //The POI table may not exist
            if (existTableInSkitudePoisDynamic("POI")) {

                sqldb.beginTransaction();

                // The season comes from shared preferences and defaults to "winter". Rows match
                // when their timeofyear is that season, 'always' or null.
                String appSeason = SharedPreferencesHelper.getInstance(context).getString("seasonMode","winter");

                myCursor = sqldb.rawQuery("SELECT * FROM POI WHERE resort_id=? and (timeofyear IN (?,'always') OR timeofyear is null)",

                        new String[]{String.valueOf(Globalvariables.getIdResort()), String.valueOf(appSeason)});

                while (myCursor.moveToNext()) {

                    // iconList is never changed in this loop, so typeResourceList is looked up
                    // from the same name for every row.
                    String iconList = "";

                    p = new ItemPOI();
                    String name = myCursor.getString(myCursor.getColumnIndex("name"));
                    // The name is trimmed and, when longer than one character, its first letter is
                    // upper-cased in the default locale, so " bar " becomes "Bar". A null name
                    // becomes empty and later takes the type.
                    if (name != null) {
                        name = name.trim();
                        if (name.length() > 1)
                            name = name.substring(0, 1).toUpperCase() + name.substring(1);
                    }else{
                        name = "";
                    }

                    String icon;
                    String type = myCursor.getString(myCursor.getColumnIndex("type"));

                    //We make a difference between POIs
                   if(type == null) type = "";

                    type = type.trim();
                    p.setTypeIcon(type);
                    // "piste" and "lift" get fixed icons. Any other type uses "poi_" plus the type
                    // when a drawable of that name exists and poi_generic otherwise, so type
                    // "parking" yields poi_parking only if that drawable is present.
                    if (type.equals("piste")) {
                        icon = "poi_piste";
                    } else if (type.equals("lift")) {
                        icon = "poi_chair_lift";
                    } else {
                        icon = "poi_" + type;
                        if (res.getIdentifier(icon, "drawable", context.getPackageName()) == 0) {
                            icon = "poi_generic";
                        }
                    }


                    // The trimmed type is also used as a string resource name. When one exists,
                    // the translated text replaces the type and is capitalized if it has at least
                    // two characters.
                    int trad = res.getIdentifier(type, "string", context.getPackageName());
                    if (trad != 0) {
                        try {
                            type = res.getString(trad);
                            if (type.length() >= 2)
                                type = type.substring(0, 1).toUpperCase() + type.substring(1);
                        } catch (Resources.NotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // An empty name falls back to the translated type, so each POI shows some
                    // label.
                    if (name.isEmpty()) {
                        name = type;
                    }

                    int typeResource = res.getIdentifier(icon, "drawable", context.getPackageName());
                    int typeResourceList = res.getIdentifier(iconList, "drawable", context.getPackageName());
                    int poiId = myCursor.getInt(myCursor.getColumnIndex("_id"));

                    double poiLat = myCursor.getDouble(myCursor.getColumnIndex("lat"));
                    double poiLon = myCursor.getDouble(myCursor.getColumnIndex("lon"));

                    // A result of Double.MAX_VALUE is treated as unknown and leaves the distance
                    // text empty, while the raw distance is still stored.
                    double distanciaMetres = Utils.distanceBetween(poiLat, poiLon, lat, lon);

                    String urlInfo = myCursor.getString(myCursor.getColumnIndex("url_info"));

                    // The stored distance is the metre value truncated before any unit conversion,
                    // so 437.6 is stored as 437.
                    long distance = (long) distanciaMetres;

                    String distanceText = "";

                    // Under 1000: in metric, 437.6 becomes (int)(438.1), giving " 438 m". In
                    // imperial, 437.6 × 1.0936 = 478.56, rounded to one decimal 478.6, then
                    // (int)(479.1), giving " 479 yards".
                    if (distanciaMetres != Double.MAX_VALUE && distanciaMetres < 1000) {
                        if (Utils.isModeImperial(context)) {

                            distanciaMetres = distanciaMetres * 1.0936;

                            distanciaMetres = Math.rint(10.0 * distanciaMetres) / 10.0;

                            int distancia_mInt = (int) (0.5 + distanciaMetres);

                            distanceText = String.valueOf(distancia_mInt);

                            distanceText = " " + distanceText + " yards";


                        } else {
                            int distancia_mInt = (int) (0.5 + distanciaMetres);

                            distanceText = String.valueOf(distancia_mInt);

                            distanceText = " " + distanceText + " m";
                        }

                    } else if (distanciaMetres != Double.MAX_VALUE && distanciaMetres > 1000) {
                        if (Utils.isModeImperial(context)) {

                            // Imperial over 1000: 2500 m gives 2.5 × 0.6214 = 1.5535, rounded to
                            // 1.6, then (int)(2.1), giving " 2 miles".
                            distanciaMetres = (distanciaMetres / 1000) * 0.6214;

                            distanciaMetres = Math.rint(10.0 * distanciaMetres) / 10.0;

                            int distancia_mInt = (int) (0.5 + distanciaMetres);

                            distanceText = String.valueOf(distancia_mInt);

                            distanceText = " " + distanceText + " miles";

                        } else {
                            // Metric over 1000 rounds to whole kilometres by adding 0.5 before
                            // truncating, so 2500 gives " 3 km" and 1400 gives " 1 km".
                            distanciaMetres = (distanciaMetres / 1000) + 0.5;
                            int distancia_mInt = (int) distanciaMetres;

                            distanceText = " " + String.valueOf(distancia_mInt) + " km";
                        }
                    }

                    //Set POI
                    p.setName(name);
                    p.setTypeResource(typeResource);
                    p.setTypeResourceList(typeResourceList);
                    p.setType(type);
                    p.setIcon(icon);
                    p.setLat(poiLat);
                    p.setLon(poiLon);
                    p.setDistance(distance);
                    p.setDistanceText(distanceText);
                    p.setId(poiId);
                    p.setUrl_info(urlInfo);


                    poiArrayList.add(p);

                }//ends while for POIs

                myCursor.close();
                sqldb.setTransactionSuccessful();
            }//ends if table exists.
        } finally {
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }

        return poiArrayList;
    }


    /**
     * Not synchronized. Builds one ItemPOI per Piste row for the given season, sorted by name, and
     * registers each piste with an empty node list in pistesAmbNodes for
     * getSlopesNodesFromDatabase to fill. Errors are printed and the items gathered so far are
     * returned.
     */
    public ArrayList<ItemPOI> getSlopesFromDatabase(Context context, String timeOfYear, Map<Integer,Integer> openInstallationsReferences){

        ArrayList<ItemPOI> arraySlopes = new ArrayList<ItemPOI>();
        SQLiteDatabase sqldb = this.getMyDataBase();
        String query = "select * from Piste where (timeofyear = 'always' OR timeofyear = ? OR timeofyear IS NULL) ORDER BY name";

        ItemPOI piste;

        Resources res = context.getApplicationContext().getResources();

        // The map is replaced before the query runs, so after a failure it is empty rather than
        // holding the previous load.
        pistesAmbNodes = new HashMap<ItemPiste,List<ItemPisteNode>>();

        try {
            Cursor myCursor = sqldb.rawQuery(query, new String[]{String.valueOf(timeOfYear)});
            if (myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                do {

                    //Get piste id, difficulty and name
                    int id  = myCursor.getInt(myCursor.getColumnIndex("_id"));
                    String difficulty = myCursor.getString(myCursor.getColumnIndex("difficulty"));
                    String name = myCursor.getString(myCursor.getColumnIndex("name"));

                    piste = new ItemPOI();
                    //We make a difference between POIs
                    String type = "piste";
                    piste.setTypeIcon(type);

                    Integer openingState = null;

                    int reference = -1;

                    // The reference column is optional. getColumnIndex returns -1 when the column
                    // is absent, which keeps reference at -1, while a null value reads as 0.
                    if(myCursor.getColumnIndex("reference") != -1) {
                        reference = myCursor.getInt(myCursor.getColumnIndex("reference"));
                    }

                    // The opening state is looked up by reference in the caller's map. A null or
                    // empty map, a missing column or no entry all give 1. For example, with a map
                    // of {57→0}, reference 57 gives 0 and reference 58 gives 1.
                    if(openInstallationsReferences != null  && !openInstallationsReferences.isEmpty() && reference != -1){
                        openingState = openInstallationsReferences.get(reference);
                    }

                    if(openingState == null){
                        openingState = 1;
                    }

                    // Keyed by the piste _id rather than the reference. Lifts write into the same
                    // map, so a lift and a piste with the same _id share one entry, and whichever
                    // is loaded later wins.
                    openInstallationsIds.put(id, openingState);

                    //Specific class for the piste
                    ItemPiste item = new ItemPiste(id, difficulty, name, openingState, reference);//We store the info here

                    //List where the nodes will be stored
                    List<ItemPisteNode> llistaPistaNodes = new ArrayList<ItemPisteNode>();
                    // The empty list is stored now and filled later when
                    // getSlopesNodesFromDatabase finds this key.
                    pistesAmbNodes.put(item,llistaPistaNodes);

                    piste.setState(openingState);

                    int trad = res.getIdentifier(type, "string", context.getPackageName());

                    //We get the trad of piste type
                    if (trad != 0) {
                        type = res.getString(trad);
                    }

                    //We uppercase the name of the item beign loaded
                    if (type.length() >= 2)
                        type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);

                    name = Utils.makeFirstLetterUpperCase(name);

                    //If the POI piste is empty we set the name to the default one which is the type
                    if (name.isEmpty()) {
                        name = type;
                    }


                    String icon = "poi_pista";
                    String icon_suffix = "";

                    // The difficulty picks a one-letter suffix for the drawable name: novice v,
                    // easy a, intermediate r, freeride f, advanced or expert n. Any other value or
                    // null leaves the suffix empty, giving "poi_pista".
                    if(difficulty != null) {
                        if (difficulty.equals("novice"))
                            icon_suffix = "v";
                        else if (difficulty.equals("easy"))
                            icon_suffix = "a";
                        else if (difficulty.equals("intermediate"))
                            icon_suffix = "r";
                        else if (difficulty.equals("freeride"))
                            icon_suffix = "f";
                        else if (difficulty.equals("advanced") || difficulty.equals("expert"))
                            icon_suffix = "n";
                    }

                    // When the suffixed drawable is missing, poi_piste is used instead. When it
                    // exists, the icon name stays "poi_pista" while typeResource points at the
                    // suffixed drawable.
                    int typeResource = res.getIdentifier("poi_pista"+icon_suffix, "drawable", context.getPackageName());
                    if (typeResource == 0) {
                        icon = "poi_piste";
                        typeResource = res.getIdentifier(icon, "drawable", context.getPackageName());
                    }

                    //Assign values relative to the piste's POI
                    piste.setName(name);
                    piste.setType(type);
                    piste.setDifficulty(difficulty);
                    piste.setTypeResource(typeResource);
                    piste.setIcon(icon);
                    piste.setId(id);

                    //Add element
                    arraySlopes.add(piste);
                } while (myCursor.moveToNext());

            }//if slope exists
            // Reached only when nothing threw, so the cursor is closed only on that path.
            myCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arraySlopes;
    }

    /**
     * Attaches every PisteNode row to its piste's list in pistesAmbNodes and also returns the
     * nodes in one flat list, so it needs getSlopesFromDatabase to have run first. Calling it
     * twice on the same load appends the nodes again, because the lists are never cleared.
     */
    public List<ItemPisteNode> getSlopesNodesFromDatabase(ArrayList<ItemPOI> arraySlopesLifts){
        // The CAST sorts by number rather than text, so piste 10 comes after piste 9, and each
        // piste's nodes arrive in route order for the line builder.
        String query = "SELECT * from PisteNode ORDER BY CAST( piste_id as INTEGER), CAST(nodeOrder as INTEGER)";
        SQLiteDatabase sqldb = this.getMyDataBase();

        List<ItemPisteNode> llistaPistaNodes = null;
        List<ItemPisteNode> arraySlopesLiftsNodes = new ArrayList<ItemPisteNode>();
        try {
            Cursor myCursor = sqldb.rawQuery(query, null);
            if (myCursor.getCount() > 0) {
                myCursor.moveToFirst();

                do {

                    int id  = myCursor.getInt(myCursor.getColumnIndex("piste_id"));
                    double lat = myCursor.getDouble(myCursor.getColumnIndex("lat"));
                    double lon = myCursor.getDouble(myCursor.getColumnIndex("lon"));
                    int nodeOrder = myCursor.getInt(myCursor.getColumnIndex("nodeOrder"));

                    //We create a poi for the start node OF THE PISTE
                    if(nodeOrder == 1){
                        boolean found = false;
                        for(int i = 0; !found && i < arraySlopesLifts.size(); i++){
                            ItemPOI item = arraySlopesLifts.get(i);
                            if(item.getId() == id){
                                item.setLat(lat);
                                item.setLon(lon);
                                found = true;
                            }
                        }
                    }

                    ItemPisteNode item = new ItemPisteNode(id, lat,lon,nodeOrder);

                    // The lookup uses a new key built from the id alone. Nodes whose piste was not
                    // loaded, for example because it belongs to another season, find no list and
                    // are dropped from both outputs.
                    llistaPistaNodes = pistesAmbNodes.get(new ItemPiste(id));

                    // Only nodes attached to a loaded piste go into the flat list, so the two
                    // outputs hold the same nodes.
                    if(llistaPistaNodes != null){
                        llistaPistaNodes.add(item);
                        arraySlopesLiftsNodes.add(item);

                    }

                }while(myCursor.moveToNext());
            }

            myCursor.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return arraySlopesLiftsNodes;
    }

    /**
     *
     * @param context
     * @return a list with the slopes lines
     */
    public ArrayList<ItemLine> getSlopesLines(Context context){

        // Builds one polyline per entry in pistesAmbNodes, in the HashMap's iteration order rather
        // than by name. Pistes with a null difficulty get no line, and calling this before
        // getSlopesFromDatabase throws because the map is still null.
        ArrayList<ItemLine> slopesLines = new ArrayList<>();
        List<ItemPisteNode> llistaNodes;
        ItemPiste pista;
        int alpha;
        for (Map.Entry<ItemPiste, List<ItemPisteNode>> entry : pistesAmbNodes.entrySet()) {
            pista = entry.getKey();
            String difficulty = pista.getDificultat();
            llistaNodes = entry.getValue();
            //We exclude pistes who don't belong the specific category
            if (difficulty == null)
                continue;

            // Full opacity unless the has_navigator string resource reads "true", opening state is
            // being considered and the piste's state is 0. The alpha is then 38 of 255, about 15
            // percent.
            alpha = 255;
            //Closed pistes are drawn almost transparent
            if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator))) {
                if (Globalvariables.isConsiderOpeningState() && pista.getOpeningState() == 0)
                    alpha = 38;
            }
            int lineColor;

            // Any difficulty other than the four named groups gets the same black_slope color as
            // expert and advanced.
            if (difficulty.equals("novice"))
                lineColor = ContextCompat.getColor(context, R.color.green_slope);
            else if (difficulty.equals("easy"))
                lineColor = ContextCompat.getColor(context, R.color.blue_slope);
            else if (difficulty.equals("intermediate"))
                lineColor = ContextCompat.getColor(context, R.color.red_slope);
            else if (difficulty.equals("freeride"))
                lineColor = ContextCompat.getColor(context, R.color.freeride_slope);
            else if (difficulty.equals("expert") || difficulty.equals("advanced"))
                lineColor = ContextCompat.getColor(context, R.color.black_slope);
            else
                lineColor = ContextCompat.getColor(context, R.color.black_slope);

            // Keeps the red, green and blue of the resource color and replaces its alpha with the
            // value chosen above.
            int argbLineColor = Color.argb(alpha, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor));

            //We store the line
            ItemLine line =  new ItemLine();
            line.idPista = entry.getKey().getIdPiste();
            line.lineOptions =new PolylineOptions();

            //For each piste, we populate the line.lineOptions with the nodes coordenates
            line.lineOptions.zIndex(3);
            // Slope lines are 5 wide, while lift lines are 3 wide at the same z-index of 3.
            line.lineOptions.width(5);
            line.lineOptions.color(argbLineColor);
            line.setColor(argbLineColor);

            // Each consecutive pair is added, so inner points appear twice: nodes A, B, C give A,
            // B, B, C. A piste with fewer than two nodes still adds a line with no points.
            for (int i = 0; i < llistaNodes.size() - 1; i++) {
                ItemPisteNode nodeActual = llistaNodes.get(i);
                LatLng latLngActual = new LatLng(nodeActual.getLat(), nodeActual.getLon());
                ItemPisteNode nodeSeguent = llistaNodes.get(i + 1);
                LatLng latLngSeguent = new LatLng(nodeSeguent.getLat(), nodeSeguent.getLon());
                line.lineOptions.add(latLngActual, latLngSeguent);
            }
            slopesLines.add(line);
        }

        return slopesLines;
    }

    /**
     * Not synchronized. Builds one ItemPOI per aerialway, appends it to the caller's list and
     * returns that same list. Each lift is registered with an empty node list in
     * remuntadorsAmbNodes for getLiftsNodesFromDatabase, and its opening state is worked out as
     * for slopes.
     */
    public ArrayList<ItemPOI> getLiftsFromDatabase(Context context,String timeOfYear, Map<Integer,Integer> openInstallationsReferences,ArrayList<ItemPOI> arraySlopesLifts){

        remuntadorsAmbNodes = new ConcurrentHashMap<ItemPiste, List<ItemPisteNode>>();
        SQLiteDatabase sqldb = this.getMyDataBase();
        // The season filter applies to AerialWayNode rows, so a lift is listed when at least one
        // of its nodes matches the season or has no season.
        String query ="select * from AerialWay as a where a._id in (select aerialway_id from AerialWayNode where (timeofyear = 'always' OR timeofyear = ? OR timeofyear IS NULL)) ORDER BY name";
        ItemPOI remuntador;
        Resources res = context.getApplicationContext().getResources();

        try {
            Cursor myCursor = sqldb.rawQuery(query, new String[]{String.valueOf(timeOfYear)});
            if (myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                do {
                    //Get's aerialway id
                    int id  = myCursor.getInt(myCursor.getColumnIndex("_id"));
                    String name = myCursor.getString(myCursor.getColumnIndex("name"));

                    remuntador = new ItemPOI();
                    //We make a difference between POIs
                    String type = "lift";

                    remuntador.setTypeIcon(type);

                    String icon = "poi_chair_lift";
                    //We get opening state

                    Integer openingState = null;

                    int reference = -1;
                    if(myCursor.getColumnIndex("reference") != -1) {
                        reference = myCursor.getInt(myCursor.getColumnIndex("reference"));
                    }

                    if(openInstallationsReferences != null  && !openInstallationsReferences.isEmpty() && reference != -1){
                        openingState = openInstallationsReferences.get(reference);
                    }

                    if(openingState == null){
                        openingState = 1;
                    }

                    // Shares openInstallationsIds with the slope loader, so the rule of whichever
                    // is loaded later wins applies across both.
                    openInstallationsIds.put(id, openingState);

                    //Specific class for the lift
                    ItemPiste item = new ItemPiste(id, name, openingState, reference);

                    //List where the nodes will be stored
                    List<ItemPisteNode> llistaPistaNodes = new ArrayList<ItemPisteNode>();
                    remuntadorsAmbNodes.put(item,llistaPistaNodes);

                    remuntador.setState(openingState);

                    int trad = res.getIdentifier(type, "string", context.getPackageName());

                    //We get the trad of lift type
                    if (trad != 0) {
                        type = res.getString(trad);
                    }

                    //We uppercase the name of the item beign loaded
                    if (type.length() >= 2)
                        type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);

                    name = Utils.makeFirstLetterUpperCase(name);

                    //If the lift name is empty we set the name to the default one which is the type
                    if (name.isEmpty()) {
                        name = type;
                    }

                    int typeResource = res.getIdentifier(icon, "drawable", context.getPackageName());

                    //Assign values relative to the lift
                    remuntador.setName(name);
                    remuntador.setTypeResource(typeResource);
                    remuntador.setType(type);
                    remuntador.setIcon(icon);
                    remuntador.setId(id);

                    //Add element
                    arraySlopesLifts.add(remuntador);
                } while (myCursor.moveToNext());

            }//if lift exists
            myCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

         return arraySlopesLifts;
    }

    /**
     * Works like getSlopesNodesFromDatabase, but for AerialWayNode and remuntadorsAmbNodes. It
     * appends to the caller's node list and returns it, and needs getLiftsFromDatabase to have run
     * first. The query has no season filter, but nodes of lifts that were not loaded find no list
     * and are dropped.
     */
    public List<ItemPisteNode> getLiftsNodesFromDatabase(ArrayList<ItemPOI> arraySlopesLifts,List<ItemPisteNode> arraySlopesLiftsNodes){

        String query = "SELECT * from AerialWayNode ORDER BY CAST( aerialway_id as INTEGER), CAST(nodeOrder as INTEGER)";

        SQLiteDatabase sqldb = this.getMyDataBase();
        List<ItemPisteNode> llistaNodes = null;
        try {
            Cursor myCursor = sqldb.rawQuery(query, null);
            if (myCursor.getCount() > 0) {
                myCursor.moveToFirst();

                do {

                    int id  = myCursor.getInt(myCursor.getColumnIndex("aerialway_id")); //aerialway_id
                    double lat = myCursor.getDouble(myCursor.getColumnIndex("lat")); //latitude
                    double lon = myCursor.getDouble(myCursor.getColumnIndex("lon")); //longitude
                    int nodeOrder = myCursor.getInt(myCursor.getColumnIndex("nodeOrder"));

                    //We create a poi for the start node
                    if(nodeOrder == 1){
                        boolean found = false;
                        for(int i = 0; !found && i < arraySlopesLifts.size(); i++){
                            ItemPOI item = arraySlopesLifts.get(i);
                            if(item.getId() == id){
                                item.setLat(lat);
                                item.setLon(lon);
                                found = true;
                            }
                        }
                    }

                    ItemPisteNode item = new ItemPisteNode(id, lat,lon,nodeOrder);

                    // Matches keys built from the id alone against the stored keys, so a node
                    // attaches only when ItemPiste treats these keys as equal.
                    llistaNodes = remuntadorsAmbNodes.get(new ItemPiste(id));
                    if(llistaNodes != null){
                        llistaNodes.add(item);
                        arraySlopesLiftsNodes.add(item);
                    }


                }while(myCursor.moveToNext());
            }

            myCursor.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }


        return arraySlopesLiftsNodes;
    }

    /**
     * Returns true when at least one row of the named table has that reference. A missing table or
     * any query error is caught and gives false.
     */
    public boolean isInstalationAvailableInMap(String tableName, int reference){

        boolean isInstalationAvailableInMap = false;
        // The table name is joined into the SQL text as given, and the int reference is written as
        // digits.
        String query = "SELECT _id FROM "+ tableName + " WHERE reference = " + reference;

        SQLiteDatabase myDataBase = this.getMyDataBase();
        try {
            Cursor cursor = myDataBase.rawQuery(query, null);
            if (cursor.getCount() > 0)
                isInstalationAvailableInMap = true;

            cursor.close();

        }
        catch(Exception e){
            e.printStackTrace();
        }

        return isInstalationAvailableInMap;
    }

    /**
     * Appends one polyline per lift in remuntadorsAmbNodes to the caller's list and returns that
     * list. There is no try block, so calling it before getLiftsFromDatabase throws on the null
     * map.
     */
    public ArrayList<ItemLine> getLiftsLines(Context context, ArrayList<ItemLine> slopeLiftsLines){
        List<ItemPisteNode> llistaNodes;
        ItemPiste lift;
        int alpha;
        for (Map.Entry<ItemPiste, List<ItemPisteNode>> entry : remuntadorsAmbNodes.entrySet()) {
            lift = entry.getKey();
            alpha = 255;
            //Closed lifts are drawn almost transparent
            if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator))) {
                if(Globalvariables.isConsiderOpeningState() && lift.getOpeningState() == 0)
                    alpha = 38;
            }
            int lineColor;


            // Every lift uses the black_slope color. Only the alpha from the rule above changes
            // between lifts.
            lineColor = ContextCompat.getColor(context, R.color.black_slope);

            int argbLineColor = Color.argb(alpha, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor));

            llistaNodes = entry.getValue();

            //We store the line
            ItemLine line =  new ItemLine();
            line.idPista = entry.getKey().getIdPiste();
            line.lineOptions =new PolylineOptions();

            //For each lift, we populate the line.lineOptions with the nodes coordenates
            line.lineOptions.zIndex(3);
            // Narrower than slope lines, which are 5 wide. The pairing of points below gives a
            // lift with nodes A, B, C the points A, B, B, C.
            line.lineOptions.width(3);
            line.lineOptions.color(argbLineColor);
            line.setColor(argbLineColor);

            for (int i = 0; i < llistaNodes.size() - 1; i++) {
                ItemPisteNode nodeActual = llistaNodes.get(i);
                LatLng latLngActual = new LatLng(nodeActual.getLat(), nodeActual.getLon());
                ItemPisteNode nodeSeguent = llistaNodes.get(i + 1);
                LatLng latLngSeguent = new LatLng(nodeSeguent.getLat(), nodeSeguent.getLon());
                line.lineOptions.add(latLngActual, latLngSeguent);
            }
            slopeLiftsLines.add(line);
        }

        return slopeLiftsLines;
    }

    /**
     * Builds ItemPOIs from the activities query, which is built from the legal_name string
     * resource and the stored season. The res argument is used for icon and translation lookups,
     * and errors are printed, leaving the items gathered so far.
     */
    public synchronized ArrayList<ItemPOI> getPoiActivities(Context context, Resources res){

        String appSeason = SharedPreferencesHelper.getInstance(context).getString("seasonMode","winter");
        // The season is read from shared preferences with "winter" as the default, the same key
        // used by getPoisFromDatabase and getRoutesFromDatabase.
        String sqlStatement = QueryHelper.getPOIActivitiesQuery(context.getResources().getString(R.string.legal_name), appSeason);

        ArrayList<ItemPOI> poiArrayList = new ArrayList<ItemPOI>();
        SQLiteDatabase sqldb = this.getMyDataBase();

        ItemPOI p;

        try {
            Cursor myCursor = sqldb.rawQuery(sqlStatement, null);
            if (myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                do{
                    p = new ItemPOI();
                    String name = myCursor.getString(myCursor.getColumnIndex("name"));
                    String type = myCursor.getString(myCursor.getColumnIndex("type"));
                    double pLat = myCursor.getDouble(myCursor.getColumnIndex("lat"));
                    double pLon = myCursor.getDouble(myCursor.getColumnIndex("lon"));
                    int id = myCursor.getInt(myCursor.getColumnIndex("_id"));

                    String url_image = myCursor.getString(myCursor.getColumnIndex("url_image"));
                    String url_info = myCursor.getString(myCursor.getColumnIndex("url_info"));

                    // In a do-while, continue jumps to the moveToNext test, so a row with both
                    // type and name null is skipped without ending the loop.
                    if (type == null && name == null)
                        continue;

                    name = Utils.makeFirstLetterUpperCase(name);

                    String icon = "";

                    // With a type, the icon, translation and capitalization follow the same rules
                    // as getPoisFromDatabase, and an empty name takes the translated type.
                    if (type != null) {

                        type = type.trim();

                        p.setTypeIcon(type);

                        if (type.equals("piste")) {
                            icon = "poi_piste";
                        } else if (type.equals("lift")) {
                            icon = "poi_chair_lift";
                        } else {
                            icon = "poi_" + type;
                            if (res.getIdentifier(icon, "drawable", context.getPackageName()) == 0) {
                                icon = "poi_generic";
                            }
                        }


                        int trad = res.getIdentifier(type, "string", context.getPackageName());
                        if (trad != 0) {
                            type = res.getString(trad);
                        }


                        if (type.length() >= 2)
                            type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);

                        if (name.isEmpty()) {
                            name = type;
                        }

                    } else {
                        // Without a type, the generic icon is used and the name doubles as the
                        // type, so the list always shows a label.
                        icon = "poi_generic";
                        type = name;
                    }

                    int typeResource = res.getIdentifier(icon, "drawable", context.getPackageName());

                    //We add the new image url
                    if(url_image != null)
                        p.setUrl_image(url_image);

                    if(url_info != null)
                        p.setUrl_info(url_info);

                    p.setName(name);
                    p.setTypeResource(typeResource);
                    p.setType(type);
                    p.setIcon(icon);
                    p.setLat(pLat);
                    p.setLon(pLon);

                    // The distance text comes from the POI coordinates alone. No user position is
                    // passed here, unlike getPoisFromDatabase.
                    p.setDistanceText(Utils.distanceWork(pLat, pLon));

                    p.setId(id);
                    poiArrayList.add(p);

                } while(myCursor.moveToNext());
            }
            myCursor.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return poiArrayList;

    }


    //We collect the routes
    public List<ItemPisteNode> getRoutesFromDatabase(Context context,ArrayList<ItemPOI> arraySlopesLifts,List<ItemPisteNode> arraySlopesLiftsNodes){

        // Reads the routes query, then its nodes query in a second pass. Each route becomes a bare
        // ItemPOI with only id and name, appended to the caller's list, and its nodes go into
        // rutesAmbNodes and the caller's node list, which is returned.
        rutesAmbNodes = new ConcurrentHashMap<ItemPiste, List<ItemPisteNode>>();
        SQLiteDatabase sqldb = this.getMyDataBase();
        // The season comes from shared preferences, unlike the slope and lift loaders, which take
        // it as a parameter.
        String query = QueryHelper.getRoutesQuery(SharedPreferencesHelper.getInstance(context).getString("seasonMode","winter"));

        context.getApplicationContext().getResources();


        try {
            Cursor myCursorRoutes = sqldb.rawQuery(query, null);
            if (myCursorRoutes.getCount() > 0) {
                // The map is replaced a second time when rows exist. Either way, the map is empty
                // before any route is added.
                rutesAmbNodes = new ConcurrentHashMap<ItemPiste, List<ItemPisteNode>>();
                myCursorRoutes.moveToFirst();
                do {
                    ItemPOI itemRuta = new ItemPOI();
                    //Get's route id
                    int id  = myCursorRoutes.getInt(myCursorRoutes.getColumnIndex("_id"));
                    String name = myCursorRoutes.getString(myCursorRoutes.getColumnIndex("name"));

                    Log.i("result","name: "+name);

                    itemRuta.setId(id);
                    itemRuta.setName(name);


                    // The key holds id and name, while the node pass below looks lists up with
                    // keys built from the id alone.
                    ItemPiste item = new ItemPiste(id,name);

                    List<ItemPisteNode> llistaPistaNodes = new ArrayList<ItemPisteNode>();

                    rutesAmbNodes.put(item,llistaPistaNodes);

                    // Routes are appended after whatever the list already holds, so the start-node
                    // search below may find a slope or lift with the same id first.
                    arraySlopesLifts.add(itemRuta);

                }while(myCursorRoutes.moveToNext());
            }
            myCursorRoutes.close();
         }
         catch(Exception e){
              e.printStackTrace();
         }



        // The node query has its own try, so it still runs after the route query fails. With no
        // routes loaded, every node finds no list and is dropped.
        try {
            query = QueryHelper.getRoutesNodesQuery();
            Cursor myCursorRouteNodes = sqldb.rawQuery(query, null);
            if (myCursorRouteNodes.getCount() > 0) {
                myCursorRouteNodes.moveToFirst();

                do {

                    int id  = myCursorRouteNodes.getInt(myCursorRouteNodes.getColumnIndex("route_id"));
                    double lat = myCursorRouteNodes.getDouble(myCursorRouteNodes.getColumnIndex("lat"));
                    double lon = myCursorRouteNodes.getDouble(myCursorRouteNodes.getColumnIndex("lon"));
                    int nodeOrder = myCursorRouteNodes.getInt(myCursorRouteNodes.getColumnIndex("nodeOrder"));

                    //We create a poi for the start node OF THE ROUTE
                    if(nodeOrder == 1){
                        boolean found = false;
                        for(int i = 0; !found && i < arraySlopesLifts.size(); i++){
                            ItemPOI item = arraySlopesLifts.get(i);
                            if(item.getId() == id){
                                item.setLat(lat);
                                item.setLon(lon);
                                found = true;
                            }
                        }
                    }

                    ItemPisteNode item = new ItemPisteNode(id, lat,lon,nodeOrder);

                    List<ItemPisteNode> llistaPistaNodes = rutesAmbNodes.get(new ItemPiste(id));

                    // Only nodes of loaded routes go into both the per-route list and the shared
                    // flat list.
                    if(llistaPistaNodes != null){
                        llistaPistaNodes.add(item);
                        arraySlopesLiftsNodes.add(item);

                    }
                }while(myCursorRouteNodes.moveToNext());
            }
            myCursorRouteNodes.close();

        }
        catch(Exception e){
            e.printStackTrace();
        }


        return arraySlopesLiftsNodes;
    }

    /**
     * Returns the _id of the first Area row whose type is stationarea, or 0 when there is none or
     * the query fails. With several such rows, which comes first is not fixed by the query.
     */
    public int getResortAreaId(){

        int resortAreaId = 0;

        String query = "SELECT _id FROM Area WHERE type = 'stationarea'";

        SQLiteDatabase myDataBase = this.getMyDataBase();
        try {
            Cursor cursor = myDataBase.rawQuery(query, null);

            // Only the first row is read, and the count check keeps moveToFirst from being relied
            // on with an empty cursor.
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                resortAreaId = cursor.getInt(cursor.getColumnIndex("_id"));
            }

            cursor.close();

        }
        catch(Exception e){
            e.printStackTrace();
        }

        return resortAreaId;
    }




    /**
     * Builds a polygon geofence from the area's nodes in nodeOrder. With no rows, or on an error,
     * the geofence is returned as constructed, without its point list set.
     */
    public PoligonGeofence getResortAreaNodes(int resortAreaId){
        // The int id is written into the SQL as digits, so 0 from getResortAreaId simply matches
        // no nodes.
        String query = "SELECT * FROM AreaNode WHERE area_id = " + resortAreaId + " ORDER BY nodeOrder";

        SQLiteDatabase sqldb = this.getMyDataBase();
        PoligonGeofence geofence = new PoligonGeofence();
        ArrayList<LatLng> resortAreaNodes = new ArrayList<LatLng>();
        try {
            Cursor cursor = sqldb.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {

                    double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                    double lon = cursor.getDouble(cursor.getColumnIndex("lon"));

                        resortAreaNodes.add(new LatLng(lat, lon));
                    }
                while (cursor.moveToNext());

                // The points are set only once all rows have been read without error, so a failure
                // partway through leaves none set.
                geofence.setmLatLngArray(resortAreaNodes);
            }

            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }

        return geofence;
    }


    //We retrieve the vertex dataused for the navigator.
    public synchronized ArrayList<VertexPoi> initNavigatorVertexs(){

        // Returns an empty list when the Vertex table is missing or empty.
        ArrayList<VertexPoi> listVertexPoi = new ArrayList<VertexPoi>();
        SQLiteDatabase sqldb = this.getMyDataBase();
        Cursor pois = null;
        try {

            // Vertex is checked first because the file may lack it. When the check fails, no query
            // runs.
            if (existTableInSkitudePoisDynamic("Vertex")) {
                pois = sqldb.rawQuery(QueryHelper.getVertexDataQuery(), null);

                // With an existing but empty table, moveToFirst fails and the first getInt throws
                // CursorIndexOutOfBoundsException. The catch closes the cursor and the empty list
                // is returned, while other exception types reach the caller.
                pois.moveToFirst();

                do {
                    int id = pois.getInt(pois.getColumnIndex("_id"));
                    String type = pois.getString(pois.getColumnIndex("type"));
                    int ref = pois.getInt(pois.getColumnIndex("ref_id"));
                    double lat = pois.getDouble(pois.getColumnIndex("lat"));
                    double lon = pois.getDouble(pois.getColumnIndex("lon"));

                    VertexPoi vertexpoi = new VertexPoi(id, type, ref, lat, lon);

                    listVertexPoi.add(vertexpoi);
                }
                while (pois.moveToNext());
                pois.close();
            }
        }catch (CursorIndexOutOfBoundsException e){
            e.printStackTrace();
            if (pois != null) {
                pois.close();
            }
        }
        return listVertexPoi;
    }

}
