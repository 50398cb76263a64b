/*
 * Keeps a prepackaged SQLite database of resorts, countries and social-network links on local
 * storage and answers read queries from it. The constructor copies the bundled asset into the
 * app's databases directory if the file is absent, then opens it directly with
 * SQLiteDatabase.openDatabase, so the helper's onCreate and onUpgrade have nothing to do.
 * getInstance hands out one shared instance whose handle, myDataBase, is guarded by the object's
 * monitor; every query fetches it through getMyDataBase, which reopens it when it has been nulled.
 * downloadAndUnzipDataBase compares a version string with the metadata table and, when that
 * version is newer, unzipDb downloads a zip on a background thread, replaces the file and reopens
 * the handle. Results go to return values, a cached resort list, Globalvariables and shared
 * preferences.
 */
package com.syrivan.skitudelibrary.Databases;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Picker.ItemPicker;
import com.syrivan.skitudelibrary.Picker.ResortProper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class DataBaseHelperSkitudeData extends SQLiteOpenHelper {

    /**
     * Shared instance; copyDataBase and unzipDb set it back to null, so the next getInstance call
     * builds a new helper and runs createDataBase again.
     */
    private static DataBaseHelperSkitudeData skitudeDataInstance;

    /**
     * Directory of the database file with a trailing slash, set by the constructor from
     * Context.getDatabasePath; it is static, so every instance writes and reads the same value.
     */
    private static String DB_PATH = "";
    /**
     * Serves both as the asset name to copy from and as the file name inside DB_PATH.
     */
    private static String DB_NAME = "skitude_data";
    private String TAG = "SkitudeData";
    /**
     * Handle opened by openDataBase; the helper's own getReadableDatabase is only used when that
     * open fails.
     */
    private SQLiteDatabase myDataBase;

    /**
     * Filled once by getAllResorts; while it is non-empty it is returned as is, so later location
     * or season changes do not rebuild it.
     */
    public ArrayList<ResortProper> resorts = new ArrayList<ResortProper>();

    public ArrayList<Integer> idsArray = new ArrayList<Integer>();



    /**
     * DB_PATH must be resolved before createDataBase runs, because the existence check, the copy
     * and the open all build their path from it.
     */
    public DataBaseHelperSkitudeData(Context ctx) {
        super(ctx, DB_NAME, null, 1);
        DB_PATH = ctx.getDatabasePath(DB_NAME).getParent() + "/";

        createDataBase(ctx);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public ArrayList<ResortProper> getResorts() {
        return resorts;
    }

    public ArrayList<Integer> getIdsArray() {
        return idsArray;
    }

    public void setIdsArray(ArrayList<Integer> idsArray) {
    }

    public void setResorts(ArrayList<ResortProper> resorts) {
        this.resorts = resorts;
    }

    public synchronized static DataBaseHelperSkitudeData getInstance(Context ctx) {

        if (skitudeDataInstance == null) {
            skitudeDataInstance = new DataBaseHelperSkitudeData(ctx);
        }

        return skitudeDataInstance;
    }

    /**
     * A missing file is copied from the asset and then opened; if the copy or the open throws, the
     * partial file is deleted so the next attempt copies again instead of opening a truncated
     * file. An existing file is opened as is.
     */
    public void createDataBase(Context ctx) {

        boolean dbExist = checkDataBase();

        if(!dbExist){
            try {
                copyDataBase(ctx);

                openDataBase();

            } catch (Exception e) {
                Log.e(TAG, "copyDataBase failed", e);
                new File(DB_PATH + DB_NAME).delete();
            }
        }else {
            openDataBase();

        }

    }


    /**
     * Reads the _value column of the first metadata row as a double. On an empty table or any
     * exception the error is printed and 0 is returned, so in downloadAndUnzipDataBase any remote
     * version above 0 counts as newer.
     */
    public synchronized double getDBVersion() {

        double DBVersion = 0;

        SQLiteDatabase sqldb = getMyDataBase();

        String SQL_STATEMENT = "select _value from metadata";

        try {
            sqldb.beginTransaction();

            Cursor myCursorExistent = sqldb.rawQuery(SQL_STATEMENT, null);

            try {
                // On an empty cursor moveToFirst returns false and getDouble then throws; the
                // catch below leaves DBVersion at 0.
                myCursorExistent.moveToFirst();

                DBVersion = myCursorExistent.getDouble(myCursorExistent.getColumnIndex("_value"));
            } finally {
                myCursorExistent.close();
            }

            sqldb.setTransactionSuccessful();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Checked because beginTransaction may itself have thrown, leaving no transaction to
            // end.
            if(sqldb.inTransaction()){
                sqldb.endTransaction();
            }
        }

        return DBVersion;

    }








    /**
     * Only the file's existence is tested, not its content.
     */
    private boolean checkDataBase() {
        Log.i(TAG, "checkDataBase");

        File dbFile = new File(DB_PATH + DB_NAME);
        return dbFile.exists();
    }

    /**
     * Streams the bundled asset in 1 KB chunks into DB_PATH + DB_NAME, overwriting any file there.
     * Exceptions propagate to createDataBase, which deletes the output file.
     */
    private void copyDataBase(Context ctx) throws IOException {

        Log.i(TAG, "copyDataBase");

        InputStream myInput = ctx.getAssets().open(DB_NAME);

        // Path of the database file
        String outFileName = DB_PATH + DB_NAME;

        //Open the db file as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        Log.i(TAG, "Copying the tracking database to " + outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the stream; this loop also stops on a read of 0 bytes.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

        // Clears the shared instance so the next getInstance call constructs a new helper.
        skitudeDataInstance = null;

        Log.i(TAG, " DB copied");
    }




    /**
     * Opens the file read-write without localized collators and creates an empty database if the
     * file is absent. On SQLException it falls back to the helper's getReadableDatabase for the
     * same name at version 1.
     */
    public void openDataBase() {

        Log.i(TAG, "openDataBase");

        //Open the database
        try {
            myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (SQLException e) {
            e.printStackTrace();
            myDataBase = getReadableDatabase();
        }
    }
    /**
     * Reopens the handle when unzipDb has nulled it while swapping the file. The swap holds the
     * same monitor as this method and the synchronized queries, so a query waits until the swap
     * has finished.
     */
    private synchronized SQLiteDatabase getMyDataBase () {

        if (myDataBase != null) {
            return myDataBase;
        }else {
            openDataBase();
            return myDataBase;
        }
    }

    /**
     * Closes the directly opened handle first, then any database the helper itself holds.
     */
    @Override
    public synchronized void close() {
        Log.i(TAG, "close");
        if (myDataBase != null) {
            myDataBase.close();
        }
        super.close();
    }

    /**
     * Searches sqlite_master for a table, not a view or an index, named taula; returns false when
     * it is absent or when the query throws.
     */
    public synchronized boolean existTableInSkitudeData(String taula){

        boolean db = false;
        SQLiteDatabase sqldb = getMyDataBase();

        String SQL_STATEMENT = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";

        try {
            sqldb.beginTransaction();

            Cursor myCursorExistent = sqldb.rawQuery(SQL_STATEMENT, new String[]{String.valueOf(taula)});


            if(myCursorExistent.getCount()>0){
                db = true;
            }


            myCursorExistent.close();

            sqldb.setTransactionSuccessful();

        }catch(Exception e){

            e.printStackTrace();

        } finally{
            sqldb.endTransaction();
        }
        return db;
    }


    /**
     * Returns at once and reports nothing back: onPostExecute always receives null. The work only
     * proceeds when the server answers with content type application/zip, otherwise the local file
     * stays unchanged. Every zip entry, whatever its name, is written to the same database path,
     * so with several entries the last one is the one kept.
     */
    public void unzipDb(){

        // Download the zipped database and replace the local file with it

        new AsyncTask<Integer, Integer, JSONObject>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected JSONObject doInBackground(Integer... params) {

                try {
                    String mirror = "https://cdn.example/app_db/data.db.zip";
                    URL finalUrl = new URL(mirror);
                    URLConnection urlConnection = finalUrl.openConnection();


                    // A response without a Content-Type header makes getContentType return null,
                    // and equals then throws; the outer catch absorbs it.
                    if (urlConnection.getContentType().equals("application/zip")) {

                        urlConnection.getContentLength();
                        ZipInputStream zipinputstream = new ZipInputStream(urlConnection.getInputStream());
                        try {
                            ZipEntry zipentry = zipinputstream.getNextEntry();

                            while (zipentry != null) {


                                // Creates the databases directory, which may not exist yet on a
                                // fresh install.
                                File f = new File(DB_PATH);
                                f.mkdirs();
                                String file = DB_PATH + DB_NAME;
                                File ff = new File(file);


                                // When a database file already exists, the entry is written to a
                                // temp file first, so the live database is only touched after the
                                // whole entry has arrived; if the download throws, the old file is
                                // left as it was.
                                if (ff.exists()) {
                                    Log.i(TAG, "The Entry already exits!");
                                    Log.i(TAG, "The Entry is a file..");

                                    String fileTemp = DB_PATH + "temp_" + DB_NAME;
                                    File ft = new File(fileTemp);
                                    FileOutputStream fileoutputstream = new FileOutputStream(ft.getPath());
                                    BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(fileoutputstream, 2048);
                                    try {
                                        byte[] buffer = new byte[2048];
                                        int length;
                                        while ((length = zipinputstream.read(buffer, 0, 2048)) != -1) {
                                            bufferedoutputstream.write(buffer, 0, length);
                                        }
                                        bufferedoutputstream.flush();
                                    } finally {
                                        bufferedoutputstream.close();
                                    }


                                    // Holds the helper's monitor so the synchronized query methods
                                    // cannot use the handle while it is closed and the file is
                                    // overwritten; the null makes getMyDataBase reopen it
                                    // afterwards.
                                    synchronized (DataBaseHelperSkitudeData.this) {
                                        if (myDataBase != null) {
                                            myDataBase.close();
                                            myDataBase = null;
                                        }
                                        // copy takes the destination first: this overwrites the
                                        // live file ff with the temp file ft and then deletes ft.
                                        copy(ff, ft);
                                    }
                                }else{

                                    // No existing file, so the entry is written straight into
                                    // place.
                                    Log.i(TAG, "The Entry is a file..");
                                    FileOutputStream fileoutputstream = new FileOutputStream(ff);
                                    BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(fileoutputstream, 2048);
                                    try {
                                        byte[] buffer = new byte[2048];
                                        int length;
                                        while ((length = zipinputstream.read(buffer, 0, 2048)) != -1) {
                                            bufferedoutputstream.write(buffer, 0, length);
                                        }
                                        bufferedoutputstream.flush();
                                    } finally {
                                        bufferedoutputstream.close();
                                    }
                                }


                                zipinputstream.closeEntry();
                                zipentry =  zipinputstream.getNextEntry();

                            }//while
                        } finally {
                            zipinputstream.close();
                        }

                        // Drops the shared instance and reopens this instance's handle on the new
                        // file, so callers still holding this instance keep working against the
                        // new data.
                        skitudeDataInstance = null;
                        synchronized (DataBaseHelperSkitudeData.this) {
                            if (myDataBase != null) {
                                myDataBase.close();
                            }
                            openDataBase();
                        }

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(JSONObject result) {

            }
        }.execute();
    }

    /**
     * Copies the whole of src into dst through FileChannel.transferTo, starting at offset 0 and
     * covering the source size, then deletes src. The closes inside try let a close failure
     * surface as an IOException; the quiet closes in finally handle the path where transferTo
     * threw.
     */
    public synchronized void copy(File dst, File src) throws IOException {
        Log.i(TAG, "Start coping..");

        FileOutputStream outStream = new FileOutputStream(dst);
        FileInputStream inStream = new FileInputStream(src);

        try {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();

            inChannel.transferTo(0, inChannel.size(), outChannel);

            outStream.close();
            inStream.close();
        } finally {
            Utils.closeQuietly(outStream);
            Utils.closeQuietly(inStream);
        }
        try {
            src.delete();
        }catch (Exception e){
            e.printStackTrace();
        }
        Log.i(TAG, "File copyed..");
    }


    /**
     * Parses the remote version; a non-numeric string throws NumberFormatException and null throws
     * NullPointerException to the caller. Example: "2.5" against a local 2.0 starts unzipDb, while
     * "2.0" against 2.0 does nothing.
     */
    public void downloadAndUnzipDataBase(String dbVersion){
        double dbVersionD;

        dbVersionD = Double.valueOf(dbVersion);

        if(dbVersionD > getDBVersion()){
            unzipDb();
        }

    }



    /**
     * Builds the list only when the cache is empty. It appends each resort whose timeofyear is
     * 'always', null or equal to the seasonMode preference, then returns the same list object. The
     * distance comes from Utils.distanceBetween, truncated to int, and is 0 when loc is null. The
     * open status is always the empty string. If the query throws partway through, the rows added
     * so far stay in the cache.
     */
    public synchronized ArrayList<ResortProper> getAllResorts(Location loc, Context ctx){

        if(resorts != null && !resorts.isEmpty()){

            return resorts;

        }else {

            SQLiteDatabase sqldb = getMyDataBase();
            SharedPreferences prefs = SharedPreferencesHelper.getInstance(ctx).getSP();
            String open = "";
            ResortProper r ;
            int id;
            int distancia;
            String nom_estacio;
            String country;
            double lat_estacio;
            double lon_estacio;

            String SQL_STATEMENT = "SELECT * FROM Resorts_data where (timeofyear = 'always' OR timeofyear = ? OR timeofyear IS NULL)";

            sqldb.beginTransaction();

            try {

                // With no stored seasonMode the argument is the empty string, so only rows with
                // 'always', null or an empty timeofyear match.
                Cursor cursor = sqldb.rawQuery(SQL_STATEMENT, new String[]{String.valueOf(prefs.getString("seasonMode", ""))});

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {

                        id = cursor.getInt(cursor.getColumnIndex("_id"));
                        nom_estacio = cursor.getString(cursor.getColumnIndex("name"));
                        lat_estacio = cursor.getDouble(cursor.getColumnIndex("lat"));
                        lon_estacio = cursor.getDouble(cursor.getColumnIndex("lng"));
                        country = cursor.getString(cursor.getColumnIndex("country"));

                        String avatarUrl = null;
                        // getColumnIndex returns -1 when the column is absent, which lets this
                        // work with database files that have no avatar column; the URL then stays
                        // null.
                        int avatarColumnIndex = cursor.getColumnIndex("avatar");

                        if (avatarColumnIndex != -1){
                            avatarUrl = cursor.getString(avatarColumnIndex);
                        }

                        if (loc != null) {
                            distancia = (int) Utils.distanceBetween(lat_estacio, lon_estacio, loc.getLatitude(), loc.getLongitude());
                        } else {
                            distancia = 0;
                        }

                        r = new ResortProper(ctx, id, nom_estacio, distancia, open, lat_estacio, lon_estacio);
                        // The constructor receives the original name; only setNoAccentName gets
                        // the stripped one.
                        nom_estacio = Utils.removeDiacriticalMarks(nom_estacio);
                        r.setUrlAvatar(avatarUrl);
                        r.setNoAccentName(nom_estacio);
                        r.setCountry(country);

                        resorts.add(r);

                    }while (cursor.moveToNext());
                }

                cursor.close();
                sqldb.setTransactionSuccessful();


            }catch(Exception e){
                e.printStackTrace();
            } finally {

                sqldb.endTransaction();
            }

            return resorts;

        }

    }
    /**
     * Joins Country to Resorts_data by country name, counts each country's resorts under the
     * season filter, and keeps countries with at least one. Each item's label is the count, a
     * space and the lowercased LAB_RESORTS string. Its icon is the drawable named icon_flag_ plus
     * the lowercased code, and it is 0 when the code is empty or no such drawable exists. An empty
     * result ends the transaction without marking it successful, which changes nothing for this
     * read.
     */
    public synchronized ArrayList<ItemPicker> getCountries(String timeOfYear,Context context){
        ArrayList<ItemPicker> pickerArrayList;
        pickerArrayList = new ArrayList<>();
        SQLiteDatabase sqldb = getMyDataBase();

        String SQL_STATEMENT = "SELECT * FROM " +
                "(SELECT Country._id, Country.name, Country.code, COUNT(Resorts_data.country) AS num_resorts FROM Country, Resorts_data " +
                "WHERE Country.name = Resorts_data.country AND (timeofyear = 'always' OR timeofyear = ? OR timeofyear IS NULL) " +
                "GROUP BY Country.name) " +
                "WHERE num_resorts > 0";


        sqldb.beginTransaction();

        try {

            Cursor cursor = sqldb.rawQuery(SQL_STATEMENT, new String[]{String.valueOf(timeOfYear)});

            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            //Get the network country ISO code
            String simCountry = manager.getNetworkCountryIso();



            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();

                do {
                    // Positional indexes follow the inner select's column order: _id, name, code,
                    // num_resorts. The outer SELECT * keeps that order.
                    int id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    String resortCount = cursor.getString(3);
                    String code = cursor.getString(2);
                    int ress = 0;
                    if(!code.isEmpty())
                        ress = context.getResources().getIdentifier("icon_flag_"+code.toLowerCase(), "drawable",context.getPackageName());

                    ItemPicker p = new ItemPicker(name, resortCount + " " + context.getString(R.string.LAB_RESORTS).toLowerCase(), id, ress);

                    //the country of the current network goes first
                    if (code.equalsIgnoreCase(simCountry))
                        pickerArrayList.add(0,p);
                    else
                        pickerArrayList.add(p);

                }while (cursor.moveToNext());
                sqldb.setTransactionSuccessful();
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        } finally {

            sqldb.endTransaction();
        }


        return pickerArrayList;
    }
    /**
     * Returns nothing. It looks up the resort by _id and makes it the current resort: it sets the
     * id and avatar in Globalvariables and writes idLauncher, nameResort and resortAvatarUrl to
     * preferences with a synchronous commit. An unknown id changes nothing.
     */
    public synchronized void getResortwithId(int idResort, Context ctx){

        SQLiteDatabase sqldb = getMyDataBase();

        String SQL_STATEMENT = "SELECT * FROM Resorts_data WHERE _id = " + idResort;

        int id;
        String nameResort;
        String avatarUrl;

        try {
            sqldb.beginTransaction();

            Cursor cursor = sqldb.rawQuery(SQL_STATEMENT, null);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                id = cursor.getInt(cursor.getColumnIndex("_id"));
                nameResort = cursor.getString(cursor.getColumnIndex("name"));

                // Defaults to the empty string here, unlike getAllResorts where a missing avatar
                // stays null.
                avatarUrl = "";
                int avatarColumnIndex = cursor.getColumnIndex("avatar");
                if (avatarColumnIndex != -1){
                    avatarUrl = cursor.getString(avatarColumnIndex);
                }

                Log.i("Temp","Challenge id resort: " + id);
                Log.i("Temp","nameResort: " + nameResort);

                Globalvariables.setIdResort(id);
                Globalvariables.setAvatarResort_url(avatarUrl);

                SharedPreferences.Editor sp = SharedPreferencesHelper.getInstance(ctx).getSP().edit();
                sp.putInt("idLauncher", Globalvariables.getIdResort());
                sp.putString("nameResort", nameResort);
                sp.putString("resortAvatarUrl", Globalvariables.getAvatarResort_url());

                sp.commit();

            }

            cursor.close();
            sqldb.setTransactionSuccessful();

        }catch(Exception e){
            e.printStackTrace();

        }finally{
            if(sqldb.inTransaction()){
                sqldb.endTransaction();
            }
        }

    }



    /**
     * Stores the lat and lng of the resort whose id is in Globalvariables as strings under
     * resortLat and resortLng. nameResort keeps any stored value and falls back to the database
     * name only when none exists. apply writes to disk asynchronously.
     */
    public synchronized void getResortCoordinates(Context ctx){

        // Starts as null so the finally block can skip ending a transaction when getMyDataBase
        // throws.
        SQLiteDatabase sqldb = null;

        try {

            sqldb = getMyDataBase();

            String SQL_STATEMENT = "select lat, lng, name from Resorts_data where _id = " + Globalvariables.getIdResort();

            sqldb.beginTransaction();

            Cursor cursor = sqldb.rawQuery(SQL_STATEMENT,null);

            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(ctx).getEditor();
                editor.putString("resortLat",cursor.getString(cursor.getColumnIndex("lat")));
                editor.putString("resortLng", cursor.getString(cursor.getColumnIndex("lng")));
                editor.putString("nameResort", SharedPreferencesHelper.getInstance(ctx).getString("nameResort",cursor.getString(cursor.getColumnIndex("name"))));
                editor.apply();
            }
            cursor.close();
            sqldb.setTransactionSuccessful();
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            if (sqldb != null) {
                if (sqldb.inTransaction()) {
                    sqldb.endTransaction();
                }
            }
        }

    }

    /**
     * Returns the twitter, tw_account and rss_facebook columns for the given _id; the object is
     * empty when no row matches or the query fails. JSONObject.put with a null value removes the
     * key, so null columns are left out rather than stored as JSON null.
     */
    public synchronized JSONObject getResortNetworks(int idResortPhoto){

        JSONObject networksData = new JSONObject();

        SQLiteDatabase sqldb = getMyDataBase();

        String SQL_STATEMENT = "SELECT * FROM Resorts_networks WHERE _id = " + idResortPhoto;

        try {
            sqldb.beginTransaction();

            Cursor cursor = sqldb.rawQuery(SQL_STATEMENT, null);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                String twitter = cursor.getString(cursor.getColumnIndex("twitter"));
                String tw_account= cursor.getString(cursor.getColumnIndex("tw_account"));
                String rss_facebook = cursor.getString(cursor.getColumnIndex("rss_facebook"));

                networksData.put("twitter", twitter);
                networksData.put("tw_account", tw_account);
                networksData.put("rss_facebook", rss_facebook);

            }

            cursor.close();
            sqldb.setTransactionSuccessful();

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(sqldb.inTransaction()){
                sqldb.endTransaction();
            }
        }

        return networksData;
    }

    /**
     * Makes the resort with id idLauncher current, as getResortwithId does, but takes the id from
     * the parameter and writes through the helper's shared editor. When no row matches,
     * Globalvariables and preferences stay unchanged.
     */
    public synchronized void changeResortGlobals(int idLauncher, Context ctx){

        String SQL_STATEMENT = "SELECT * FROM Resorts_data WHERE _id = " + idLauncher;

        SQLiteDatabase sqldb = getMyDataBase();

        String nameResort = "";
        String avatarUrl = "";

        try {
            sqldb.beginTransaction();

            Cursor cursor = sqldb.rawQuery(SQL_STATEMENT,null);

            if(cursor.getCount()>0){
                cursor.moveToFirst();

                nameResort = cursor.getString(cursor.getColumnIndex("name"));
                int avatarColumnIndex = cursor.getColumnIndex("avatar");

                if (avatarColumnIndex != -1){
                    avatarUrl = cursor.getString(avatarColumnIndex);
                }

                Globalvariables.setIdResort(idLauncher);
                Globalvariables.setAvatarResort_url(avatarUrl);

                SharedPreferences.Editor sp = SharedPreferencesHelper.getInstance(ctx).getEditor();
                sp.putInt("idLauncher", Globalvariables.getIdResort());
                sp.putString("nameResort",nameResort);
                sp.putString("resortAvatarUrl", Globalvariables.getAvatarResort_url());
                sp.commit();
            }
            cursor.close();

            sqldb.setTransactionSuccessful();

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(sqldb.inTransaction()){
                sqldb.endTransaction();
            }
        }

    }
}
