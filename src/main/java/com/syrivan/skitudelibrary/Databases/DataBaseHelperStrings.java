/*
 * Keeps one shared handle to a local SQLite file of localized strings, replaces that file with a
 * downloaded copy, and reads from it. getInstance hands out a shared helper whose constructor
 * opens the file at once, and getMyDataBase reopens it on demand when unzipDB has closed it.
 * unzipDB reads the current version from the Metadata table and sends it to the server. It writes
 * the returned zip entry over strings.db, through a temp file when the database already exists,
 * then reopens the handle. getSkitudeStrings checks that the skitude_strings table exists and
 * fills a caller's map from the column for the device language.
 */
package com.syrivan.skitudelibrary.Databases;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class is responsible for managing the strings database from a cloud
 * server, if there is any update. Maintains the statics strings and depending on the language of
 * the phone gets specific strings values.
 */

public class DataBaseHelperStrings extends SQLiteOpenHelper implements DatabaseErrorHandler {

    /**
     * The handle every query uses. unzipDB sets it to null while it swaps the file, and
     * getMyDataBase reopens it on the next use.
     */
    private SQLiteDatabase myDataBase;

    // The Android's default system path of your application database.
    private String DB_PATH = "";

    /**
     * The instance that getInstance hands out. unzipDB resets it to null after a download, so the
     * next getInstance call builds a new helper, while references already held keep working
     * through their reopened handle.
     */
    private static DataBaseHelperStrings AppStringsInstance = null;

    private String TAG = "AppStrings";

    /**
     * Synchronized so that two threads calling this on first use cannot both construct a helper.
     */
    public static synchronized DataBaseHelperStrings getInstance(Context context) {

        if (AppStringsInstance == null) {
            AppStringsInstance = new DataBaseHelperStrings(context);
        }
        return AppStringsInstance;
    }

    /**
     * Constructor
     * Resolves the database path and opens the strings database.
     */
    public DataBaseHelperStrings(Context context) {

        // Version 1 goes to SQLiteOpenHelper, but onCreate and onUpgrade do nothing. The file's
        // content comes from the download, and queries go through myDataBase opened directly, with
        // the helper's own database used only as the fallback in openDataBase.
        super(context, "strings.db", null, 1);
        // DB_PATH is the app's database directory with a trailing slash, so file names are formed
        // by plain concatenation, e.g. DB_PATH + "strings.db" or DB_PATH + "tempStrings".
        DB_PATH = context.getDatabasePath("strings.db").getParent() + "/";
        openDataBase();
    }

    /**
     * Returns true only when sqlite_master lists a table with exactly this name. The context
     * argument is not used, and any exception is printed and yields false.
     */
    public boolean existTableInStringsDB(String taula, Context context) {
        boolean res = false;
        SQLiteDatabase sqldb = getMyDataBase();
        String SQL_STATEMENT = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        Cursor myCursorExistent;
        try {
            sqldb.beginTransaction();
            myCursorExistent = sqldb.rawQuery(SQL_STATEMENT, new String[]{taula});
            if (myCursorExistent.getCount() > 0) {
                res = true;
            }
            myCursorExistent.close();
            sqldb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction runs only if beginTransaction succeeded. When
            // setTransactionSuccessful was not reached the transaction rolls back, which loses
            // nothing because it only reads.
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }
        return res;
    }

    /**
     * Reads the value column of the first Metadata row as a float. A missing or empty table or a
     * missing column throws inside the try, so the exception is printed and 0 is returned, and
     * unzipDB then asks the server with version 0.
     */
    public float getDBVersion() {

        float DBVersion = 0;
        SQLiteDatabase sqldb = getMyDataBase();
        String SQL_STATEMENT = "SELECT value FROM Metadata";
        Cursor myCursorExistent = null;
        try {
            sqldb.beginTransaction();
            myCursorExistent = sqldb.rawQuery(SQL_STATEMENT, null);
            myCursorExistent.moveToFirst();
            DBVersion = myCursorExistent.getFloat(myCursorExistent.getColumnIndex("value"));
            myCursorExistent.close();
            sqldb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor when an exception skipped the close above.
            if (myCursorExistent != null && !myCursorExistent.isClosed()) {
                myCursorExistent.close();
            }
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }
        return DBVersion;
    }

    /**
     * Opens the database
     */
    public void openDataBase() {
        Log.i(TAG, "openDataBase");
        try {
            // Opens the file read-write, creating an empty file if none exists.
            // NO_LOCALIZED_COLLATORS skips the android_metadata locale setup, so a downloaded file
            // without that table still opens.
            myDataBase = SQLiteDatabase.openDatabase(
                    DB_PATH + "strings.db", null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
                            | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLException e) {
            // at least try to get a readable database to work with
            e.printStackTrace();
            // Falls back to the helper's readable database for the same file name.
            myDataBase = getReadableDatabase();
        }
    }

    /**
     * Synchronized on this, the same lock unzipDB holds while it closes and nulls myDataBase, so a
     * caller cannot take the handle in the middle of a swap.
     */
    private synchronized SQLiteDatabase getMyDataBase() {
        if (myDataBase == null) {
            openDataBase();
        }
        return myDataBase;
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade!!! Oldverion: " + oldVersion + " newversion: "
                + newVersion);
    }

    /**
     * Does the network request and file writes on the calling thread. Exceptions are printed, not
     * rethrown.
     */
    public void unzipDB() {

        float DBVersion = getDBVersion();

        ZipInputStream zipInputStream = null;
        BufferedOutputStream outBuff = null;

        try {
            // Create a URL for the desired page
            java.net.URL finalUrl = new java.net.URL("https://cdn.example/strings_db/getstringsdb.php?version=" + DBVersion);

            // Open a connection on that URL
            URLConnection urlConnection = finalUrl.openConnection();
            // Only logged; it is -1 when the server sends no length.
            int contentLength = urlConnection.getContentLength();
            Log.i(TAG, "urlConnection.getContentLength():" + contentLength);

            zipInputStream = new ZipInputStream(
                    urlConnection.getInputStream());

            // Entry names are only logged. The bytes of each file entry go to strings.db, so with
            // several entries the last one read wins.
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            while (zipEntry != null) {
                Log.i(TAG, "Extracting: " + zipEntry.getName() + "...");

                // Creates the database directory if it is absent.
                File innerDirectory = new File(DB_PATH);
                innerDirectory.mkdirs();

                String innerFileName = DB_PATH + "strings.db";

                File innerFile = new File(innerFileName);

                // When strings.db exists, the entry goes to a temp file first. A stream failure
                // mid-download then throws before the temp file replaces it, leaving the current
                // strings.db untouched.
                if (innerFile.exists()) {
                    Log.i(TAG, "The Entry already exits!");
                    // Has a fixed name; FileOutputStream truncates it, so a file left from an
                    // earlier run is overwritten.
                    final File tempFile = new File(DB_PATH + "tempStrings");

                    Log.i(TAG, "The Entry is a file..");

                    FileOutputStream fos = new FileOutputStream(
                            tempFile.getPath());
                    outBuff = new BufferedOutputStream(
                            fos, 2048);
                    byte[] buffer = new byte[2048];
                    int len;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop copies exactly one entry.
                    while ((len = zipInputStream.read(buffer, 0, 2048)) != -1) {
                        outBuff.write(buffer, 0, len);
                    }
                    outBuff.flush();
                    outBuff.close();

                    // Takes the same lock as getMyDataBase while the database is closed and its
                    // file replaced.
                    synchronized (this) {
                        if (myDataBase != null) {
                            myDataBase.close();
                            myDataBase = null;
                        }
                        // Tries to rename the temp file over strings.db. If renameTo returns
                        // false, copy writes the temp bytes into strings.db and deletes the temp
                        // file.
                        if (!tempFile.renameTo(innerFile)) {
                            copy(innerFile, tempFile);
                        }
                    }
                } else {

                    // Reached when strings.db does not exist yet, so the entry is written straight
                    // to its final path.
                    if (!zipEntry.isDirectory()) {
                        Log.i(TAG, "The Entry is a file..");

                        FileOutputStream fos = new FileOutputStream(
                                innerFileName);
                        outBuff = new BufferedOutputStream(
                                fos, 2048);
                        byte[] buffer = new byte[2048];
                        int len;
                        while ((len = zipInputStream.read(buffer, 0, 2048)) != -1) {
                            outBuff.write(buffer, 0, len);
                        }
                        outBuff.flush();
                        outBuff.close();

                    } else {
                        Log.i(TAG, "The Entry is a directory..");

                        innerFile.mkdirs();
                    }
                }

                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }

            zipInputStream.close();
            Log.i(TAG, "--------------------------------");
            Log.i(TAG, "Unzipping completed..");

            // Makes the next getInstance call construct a fresh helper.
            AppStringsInstance = null;
            // Closes any open handle and reopens the new file so later queries see the new
            // strings. After the temp-file branch, myDataBase is already null here.
            synchronized (this) {
                if (myDataBase != null) {
                    myDataBase.close();
                }
                openDataBase();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases streams left open when an exception skipped the explicit close calls.
            Utils.closeQuietly(outBuff);
            Utils.closeQuietly(zipInputStream);
        }
    }

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
    }

    /**
     * The destination comes first: overwrites dataBase with the bytes of tempDataBase through a
     * channel transfer, then deletes tempDataBase.
     */
    public synchronized void copy(File dataBase, File tempDataBase)
            throws IOException {

        Log.i(TAG, "Start coping..");
        FileOutputStream dataBaseStream = new FileOutputStream(dataBase);
        FileInputStream tempDataBaseoutStream = new FileInputStream(
                tempDataBase);

        try {
            FileChannel inChannel = tempDataBaseoutStream.getChannel();
            FileChannel outChannel = dataBaseStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);

            dataBaseStream.close();
            tempDataBaseoutStream.close();
        } finally {
            Utils.closeQuietly(dataBaseStream);
            Utils.closeQuietly(tempDataBaseoutStream);
        }

        try {
            tempDataBase.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "File copyed..");

    }

    /**
     * Adds key-to-value pairs for the device language into the given map, replacing keys already
     * present, and returns that same map. A missing or empty skitude_strings table or a missing
     * "value_<lang>" column leaves the map unchanged.
     */
    public HashMap<String, String> getSkitudeStrings(Context context, HashMap<String, String> stringsGdata) {

        // The table check runs first so rawQuery is not run on a file without skitude_strings,
        // such as the empty file created before any download.
        SQLiteDatabase gdataDB = getMyDataBase();

        if (existTableInStringsDB("skitude_strings", context)) {
            Cursor stringsCursor = gdataDB.rawQuery(QueryHelper.getSkitudeStringsQuery(), null);
            String language = Utils.getLang(context);
            // If Utils.getLang returns, say, "es", values come from column value_es. Without that
            // column langIndex is -1 and no row is added, so the map keeps its earlier entries.
            if (stringsCursor.moveToFirst()) do {
                int langIndex = stringsCursor.getColumnIndex("value_" + language);
                int keyIndex = stringsCursor.getColumnIndex("string_key");

                if (langIndex != -1 && keyIndex != -1) {
                    String value = stringsCursor.getString(langIndex);
                    // A later row with the same string_key overwrites the earlier value.
                    stringsGdata.put(stringsCursor.getString(keyIndex), value);
                }
            } while (stringsCursor.moveToNext());

            stringsCursor.close();
        }
        return stringsGdata;
    }
}
