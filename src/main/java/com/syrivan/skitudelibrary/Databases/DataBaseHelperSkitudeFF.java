/*
 * Keeps a local SQLite table of contacts, the friendships between users, through one shared helper
 * instance returned by getInstance. On first use the constructor copies a bundled database file
 * from the app assets into the app's database folder, then opens it directly with
 * SQLiteDatabase.openDatabase and upgrades it if its stored version is older. Every query method
 * gets the open handle through getMyDataBase, which reopens it if it is null. Each query runs
 * inside a transaction. The read methods catch and print exceptions, while the insert and delete
 * methods let them propagate after the finally block ends the transaction.
 */
package com.syrivan.skitudelibrary.Databases;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syrivan.skitudelibrary.FamilyAndFriends.ContactFF;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Database copied to /data/data/com.syrivan.skitude/databases
 * FF = FamilyAndFriends
 * <p/>
 * This database stores the friendships between users
 */

public class DataBaseHelperSkitudeFF extends SQLiteOpenHelper {

    // The Android's default system path of your application database.
    private static String DB_PATH = "";
    /**
     * Used both as the asset name to copy from and as the file name inside the database folder, so
     * the two must match.
     */
    private static String DB_NAME = "skitude_ff";
    /**
     * Target schema version; openDataBase compares the file's stored version against it to decide
     * whether onUpgrade runs.
     */
    private static final int DATABASE_VERSION = 2;
    private final String TAG = "FF";
    /**
     * Handle opened directly on the copied file, separate from the handle SQLiteOpenHelper
     * manages; getMyDataBase lazily reopens it when it is null.
     */
    private SQLiteDatabase myDataBase;
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static DataBaseHelperSkitudeFF SkitudeFFInstance;

    /**
     * Constructor
     * Opens the database, copying it from the application assets if it doesn't exist yet.
     *
     * @param context The Context within which to work, used to create the DB
     */

    private DataBaseHelperSkitudeFF(Context context) {
        // The name and version registered here only matter for the helper-managed database used by
        // the getReadableDatabase fallback and by super.close().
        super(context, DB_NAME, null, DATABASE_VERSION);
        // DB_PATH is static, so each construction rewrites the shared folder path, with a trailing
        // slash so DB_NAME can be appended directly.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        Log.i(TAG, "constructor");
        // An existing file is opened as is; only a missing file triggers the asset copy, so a file
        // already on disk is never overwritten.
        if (checkDataBase()) {
            openDataBase();
        } else {
            try {
                createDataBase(context);
            } catch (IOException e) {
                Log.e(TAG, "copyDataBase failed", e);
                // Removes a partly written copy so that the next construction sees no file and
                // tries the copy again instead of opening a truncated database.
                new File(DB_PATH + DB_NAME).delete();
            }
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; it keeps the application
     * context so the long-lived singleton does not reference the caller's short-lived component.
     */
    public synchronized static DataBaseHelperSkitudeFF getInstance(Context context) {
        if (SkitudeFFInstance == null) {
            SkitudeFFInstance = new DataBaseHelperSkitudeFF(context.getApplicationContext());
        }
        return SkitudeFFInstance;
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
        openDataBase();
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring ByteStream.
     */

    private void copyDataBase(Context context) throws IOException {
        Log.i(TAG, "copyDataBase");
        // Open your local db as the input stream
        InputStream myInput = context.getAssets().open(DB_NAME);
        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;
        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        Log.i(TAG, "Copying the tracking database to " + outFileName);
        // Transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        // read returns -1 at end of stream, so the loop copies 1024-byte chunks until nothing is
        // left.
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
            // CREATE_IF_NECESSARY creates an empty file if the copy is missing, and
            // NO_LOCALIZED_COLLATORS skips setting up the locale collator table.
            myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
            int currentVersion = myDataBase.getVersion();
            // Only versions 1 through 1 reach onUpgrade: a file reporting 1 gets onUpgrade(db, 1,
            // 2), while 0 (never set) and 2 are left alone.
            if (currentVersion > 0 && currentVersion < DATABASE_VERSION) {
                onUpgrade(myDataBase, currentVersion, DATABASE_VERSION);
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
        // Closes the directly opened handle first, then lets SQLiteOpenHelper close any handle it
        // opened itself in the fallback.
        if (myDataBase != null) {
            myDataBase.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only logs, so a database created through the fallback path gets no tables from this
        // class.
        Log.i(TAG, "oncerate version = " + db.getVersion());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        Log.i(TAG, "onUpgrade!!! Oldverion: " + oldversion + " newversion: " + newversion);
        // Add the sql modification you need to do to upgrade your db
        switch (oldversion) {
            // A file at version 1 is marked as version 2 first; any exception from the three ALTER
            // statements, for example a column that already exists, is only printed.
            case 1:
                // Version 2 introduces the columns lat, lon and location_timestamp
                try {
                    db.setVersion(2);
                    db.execSQL("ALTER TABLE contacts ADD COLUMN lat TEXT;");
                    db.execSQL("ALTER TABLE contacts ADD COLUMN lon TEXT;");
                    db.execSQL("ALTER TABLE contacts ADD COLUMN location_timestamp TEXT;");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }

    }

    /**
     * Maps every row of the QueryHelper contacts query to a ContactFF; no rows gives an empty
     * list, and an exception part way through returns the contacts read so far.
     */
    public synchronized ArrayList<ContactFF> getMyContacts(String username) {
        SQLiteDatabase sqldb = getMyDataBase();
        ContactFF c;
        ArrayList<ContactFF> contactArrayList = new ArrayList<>();
        String SQL_STATEMENT;
        try {
            sqldb.beginTransaction();
            SQL_STATEMENT = QueryHelper.getUserContactsQuery(username);
            Cursor cursorContacts = sqldb.rawQuery(SQL_STATEMENT, null);
            // moveToFirst is only called when the cursor has rows, so an empty result skips the
            // do-while loop.
            if (cursorContacts.getCount() > 0) {
                cursorContacts.moveToFirst();
                do {
                    c = new ContactFF();
                    c.setUsername(cursorContacts.getString(cursorContacts.getColumnIndex("username")));
                    c.setStatus(cursorContacts.getInt(cursorContacts.getColumnIndex("status")));
                    c.setCurrentImage(cursorContacts.getString(cursorContacts.getColumnIndex("currentimage")));
                    c.setContactUsername(cursorContacts.getString(cursorContacts.getColumnIndex("contactusername")));
                    c.setLat(cursorContacts.getDouble(cursorContacts.getColumnIndex("lat")));
                    c.setLon(cursorContacts.getDouble(cursorContacts.getColumnIndex("lon")));
                    // The location columns lat, lon and location_timestamp exist only from schema
                    // version 2, which onUpgrade adds.
                    c.setTimestamp(cursorContacts.getLong(cursorContacts.getColumnIndex("location_timestamp")));
                    contactArrayList.add(c);
                } while (cursorContacts.moveToNext());
            }
            cursorContacts.close();
            sqldb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqldb.endTransaction();
        }
        return contactArrayList;
    }

    /**
     * Returns true when at least one contacts row has the given contactusername; an exception is
     * printed and leaves the result false.
     */
    public boolean isUserMyContact(String username) {
        boolean isMyContact = false;
        SQLiteDatabase sqldb = getMyDataBase();
        String SQL_STATEMENT = "SELECT * FROM contacts WHERE contactusername = ?";
        try {
            sqldb.beginTransaction();
            // Bound as a selection argument, so the username is not spliced into the SQL text.
            Cursor myCursorExistent = sqldb.rawQuery(SQL_STATEMENT, new String[]{String.valueOf(username)});
            if (myCursorExistent.getCount() > 0) {
                isMyContact = true;
            }
            myCursorExistent.close();
            sqldb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqldb.endTransaction();
        }
        Log.i("Nav", "isMycontacts: " + isMyContact);
        return isMyContact;
    }

    /**
     * Inserts the contact or updates the existing row, chosen by whether the QueryHelper
     * pending-users query for username and contactToConfirm returns any rows.
     */
    public void insertContactToDB(String currentimage, String contactToConfirm, String username, String profileimage,
                                  String personalmessage, int status, double lat, double lon, double timestamp) {
        SQLiteDatabase sqldb = getMyDataBase();
        String SQL_STATEMENT;
        Cursor countcursor;
        try {
            sqldb.beginTransaction();
            SQL_STATEMENT = QueryHelper.getPendingUsersQuery(username, contactToConfirm);
            countcursor = sqldb.rawQuery(SQL_STATEMENT, null);
            Log.i(TAG, "Count: " +  countcursor.getCount());
            // Example: a count of 0 runs the insert query; a count of 1 or more runs the update
            // query with the same values.
            if (countcursor.getCount() == 0) {
                sqldb.execSQL(QueryHelper.InsertContactToDBQuery(currentimage, contactToConfirm, username, profileimage, personalmessage, status, lat, lon, timestamp));
            } else {
                sqldb.execSQL(QueryHelper.UpdateContactsQuery(currentimage, contactToConfirm, username, profileimage, personalmessage, status, lat, lon, timestamp));
            }
            countcursor.close();
            sqldb.setTransactionSuccessful();
        } finally {
            // If the query throws, setTransactionSuccessful is never reached, so ending the
            // transaction here rolls back and the exception still reaches the caller.
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }
    }

    /**
     * Runs the QueryHelper delete-all query in a transaction; a failure is rolled back and
     * rethrown.
     */
    public void deleteAllContacts() {
        SQLiteDatabase sqldb = getMyDataBase();
        try {
            sqldb.beginTransaction();
            sqldb.execSQL(QueryHelper.DeleteAllContactsQuery());
            sqldb.setTransactionSuccessful();
        } finally {
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }
    }

    /**
     * Removes the row matched by QueryHelper for contactToDelete and username; a failure is rolled
     * back and rethrown.
     */
    public void deleteContactFromDB(String contactToDelete, String username) {
        SQLiteDatabase sqldb = getMyDataBase();
        try {
            sqldb.beginTransaction();
            sqldb.execSQL(QueryHelper.DeleteContactFromDBQuery(contactToDelete, username));
            sqldb.setTransactionSuccessful();
        } finally {
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }
    }

    /**
     * Returns the currentimage of the last row returned by the avatar query, or an empty string
     * when it returns none.
     */
    public String getAvatarFromDB(String username) {
        SQLiteDatabase sqldb = getMyDataBase();
        String SQL_STATEMENT1, currentimage = "";
        try {
            sqldb.beginTransaction();
            SQL_STATEMENT1 = QueryHelper.getAvatarFromDBQuery(username);
            Cursor contactscursor = sqldb.rawQuery(SQL_STATEMENT1, null);
            // Each row overwrites currentimage, so with several matches only the last one is kept.
            while (contactscursor.moveToNext()) {
                currentimage = contactscursor.getString(contactscursor.getColumnIndex("currentimage"));
            }
            contactscursor.close();
        } finally {
            // No setTransactionSuccessful call is made, so the transaction ends without being
            // marked successful; since it only reads, nothing is discarded.
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }
        return currentimage;
    }
}
