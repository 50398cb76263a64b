/*
 * Manages a prepackaged SQLite file of recorded tracks, subtracks and points through one shared
 * instance. That instance copies the file from the assets when it is absent, opens it directly and
 * brings its schema forward step by step to version 10. A recording flows through createTrackInDB,
 * which inserts the track row, then saveSubtrack and subtrackIsAscend for segments and
 * updateTrackDBData for live statistics, and ends in finishOrUpdateTrackData, which keeps or
 * deletes the track. saveCurrentTrack marks a track saved and, like a route track at finish, hands
 * its row to uploadTracks, which turns each selected row into a metadata map queued on
 * UploadQueue. The track methods are all synchronized on the one instance and reach the file
 * through getMyDataBase, which reopens the handle when it is missing.
 */
package com.syrivan.skitudelibrary.Databases;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.ProfileHelper;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Timeline.TimelineItem;
import com.syrivan.skitudelibrary.TrackingTypes.Point;
import com.syrivan.skitudelibrary.TrackingTypes.Track;
import com.syrivan.skitudelibrary.Utils.NotificationCenter;
import com.syrivan.skitudelibrary.Utils.UploadQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * This class is for managing all the transactions between the android applications and the tracking sqlite database.
 * This database is a pre-stored database (prepackaged) that is copied from the assets on first use.
 */
public class DataBaseHelperSkitudeTracking extends SQLiteOpenHelper {
    /**
     * Single shared instance, created lazily by getInstance; every caller works through this one
     * helper and its one directly opened handle.
     */
    private static DataBaseHelperSkitudeTracking skitudeTrackingInstance;
    /**
     * Handle opened directly on the copied file by openDataBase; it is null until that succeeds,
     * which getMyDataBase checks before each use.
     */
    private SQLiteDatabase myDataBase;
    /**
     * Directory holding the database file, ending in a slash; the constructor fills it from the
     * context's database path, so it stays empty until the first instance exists.
     */
    private static String DB_PATH = "";
    /**
     * Used both as the asset name to copy from and as the file name inside DB_PATH, so the asset
     * and the file must share this name.
     */
    private static String DB_NAME = "skitude_tracking";
    private final String TAG = "TRACKING_DB";

    /**
     * Database version
     */
    private static final int DATABASE_VERSION = 10;

    /**
     * Constructor of DataBaseHelperSkitudeTracking
     * @param context is the current context.
     */
    private DataBaseHelperSkitudeTracking(Context context) {

        // The helper is registered with the same name and version, so the getReadableDatabase
        // fallback in openDataBase works on the same file.
        super(context, DB_NAME, null, DATABASE_VERSION);
        // getParent strips the file name and keeps the directory; the trailing slash lets DB_PATH
        // + DB_NAME form the full file path.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        Log.i(TAG, "constructor");
        // An existing file is opened as it is; otherwise it is first copied from the assets. A
        // failed copy is only logged and leaves myDataBase null, so getMyDataBase tries
        // openDataBase again on first use.
        if (checkDataBase()) {
            this.openDataBase();
        } else {
            try {
                createDataBase(context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method for retrieving the instance of DataBaseHelperSkitudeTracking
     * @param context is the current context.
     * @return instance of DataBaseHelperSkitudeTracking.
     */
    public static synchronized DataBaseHelperSkitudeTracking getInstance(Context context) {

        Log.i("TRACKING_DB", "getInstance");

        if (skitudeTrackingInstance == null) {
            // Keeping the application context rather than the caller's stops the long-lived
            // singleton from holding on to a shorter-lived component such as an Activity.
            skitudeTrackingInstance = new DataBaseHelperSkitudeTracking(context.getApplicationContext());
        }
        return skitudeTrackingInstance;
    }

    /**
     * Method for creating the database.
     * @param context is the current context.
     */
    private synchronized void createDataBase(Context context) throws IOException {
        Log.i(TAG, "createDataBase");
        // The asset bytes are copied to the path first, and the copied file is then opened.
        this.copyDataBase(context);
        openDataBase();
    }

    /**
     * Method for checking if the databse exists.
     * @return boolean value to indicate the if the database exists.
     */
    private boolean checkDataBase() {
        Log.i(TAG, "checkDataBase");
        // Only the presence of the file is checked, not its version or contents; openDataBase
        // compares the version afterwards.
        File dbFile = new File(DB_PATH + DB_NAME);
        return dbFile.exists();
    }


    /**
     * Method for copying the database from my assets to device database folder.
     * @param context is the current Context.
     */
    private synchronized void copyDataBase(Context context) throws IOException {
        Log.i(TAG, "copyDataBase");
        // The asset is opened under the same name as the target file, so a missing asset throws
        // IOException before any output file is created.
        InputStream myInput = context.getAssets().open(DB_NAME);
        String outFileName = DB_PATH + DB_NAME;
        // FileOutputStream creates the file or truncates an existing one, so the copy replaces
        // whatever was at that path.
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        Log.i(TAG, "Copying the tracking database to " + outFileName);
        int length;
        // Each read fills at most 1024 bytes and returns -1 at end of stream, which ends the loop;
        // write copies only the bytes actually read, so a short last chunk is not padded.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    /**
     * Method for opening the database.
     */
    public synchronized void openDataBase() {
        Log.i(TAG, "openDataBase");
        try {
            // Opened directly rather than through the helper; NO_LOCALIZED_COLLATORS skips locale
            // setup, so the prepackaged file need not carry the android_metadata table Android
            // normally adds.
            myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
                    SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // getVersion reads the file's user_version. A file that reports less than 10 is
            // brought forward here, because the helper's own version check does not run for a
            // direct open.
            if (myDataBase.getVersion() < DATABASE_VERSION) {
                onUpgrade(myDataBase, myDataBase.getVersion(), DATABASE_VERSION);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // onUpgrade runs automatically when the helper opens the file itself, as
            // getReadableDatabase does here. For the direct open above it is called explicitly.
            myDataBase = this.getReadableDatabase();
        }
    }

    /**
     * Reopens lazily when the handle is null, for example after a failed copy in the constructor;
     * the data methods below obtain the database only through this method.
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
        Log.i(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("TRACKER_VERSION", "onUpgrade (skitude tracking): The db needs upgrading. The current version is " + oldVersion + ". It will be upgraded to " + newVersion);

        int current = oldVersion;

        Log.i("TRACKER_VERSION", "CURRENT: " + current);
        if (current == 1) {
            Log.i("TRACKER_VERSION", "CURRENT VERSION 1");
            // Each step's statements come from arrays on Point.Points or Track.Tracks and run one
            // by one in array order, outside any explicit transaction.
            for (String statement: Point.Points.UPGRADE_STATEMENT_1_TO_2) {
                db.execSQL(statement);
            }
            current = 2;
        }

        if (current == 2) {
            Log.i("TRACKER_VERSION", "CURRENT VERSION 2");
            for (String statement: Track.Tracks.UPGRADE_STATEMENT_2_TO_3) {
                db.execSQL(statement);
            }
            Log.i("TRACKER_VERSION", "UPGRADING DATABASE TRACKING");
            current = 3;
        }


        if (current == 3) {
            Log.i("TRACKER_VERSION", "CURRENT VERSION 3");
            for (String statement: Track.Tracks.UPGRADE_STATEMENT_3_TO_4) {
                db.execSQL(statement);
            }
            Log.i("TRACKER_VERSION", "UPGRADING DATABASE TRACKING");
            current = 4;
        }

        if (current == 4) {
            Log.i("TRACKER_VERSION", "CURRENT VERSION 4");
            for (String statement: Track.Tracks.UPGRADE_STATEMENT_4_TO_5) {
                db.execSQL(statement);
            }
            Log.i("TRACKER_VERSION", "UPGRADING DATABASE TRACKING");
            current = 5;
        }

        if (current == 5) {
            Log.i("TRACKER_VERSION", "CURRENT VERSION 5");
            for (String statement: Track.Tracks.UPGRADE_STATEMENT_5_TO_6) {
                db.execSQL(statement);
            }
            Log.i("TRACKER_VERSION", "UPGRADING DATABASE TRACKING");
            current = 6;
            // From this step on, each block writes the final version 10 before the next block
            // runs, so the file is marked 10 as soon as step 5 completes.
            db.setVersion(DATABASE_VERSION);
        }

        if (current == 6) {
            Log.i("TRACKER_VERSION", "CURRENT VERSION 6");
            for (String statement: Track.Tracks.UPGRADE_STATEMENT_6_TO_7) {
                db.execSQL(statement);
            }
            Log.i("TRACKER_VERSION", "UPGRADING DATABASE TRACKING");
            current = 7;
            db.setVersion(DATABASE_VERSION);
        }


        if (current == 7) {
            Log.i("TRACKER_VERSION", "CURRENT VERSION 7");
            for (String statement: Track.Tracks.UPGRADE_STATEMENT_7_TO_8) {
                db.execSQL(statement);
            }
            Log.i("TRACKER_VERSION", "UPGRADING DATABASE TRACKING");
            current = 8;
            db.setVersion(DATABASE_VERSION);
        }


        if (current == 8) {
            Log.i("TRACKER_VERSION", "CURRENT VERSION 8");
            for (String statement: Point.Points.UPGRADE_STATEMENT_8_TO_9) {
                db.execSQL(statement);
            }
            Log.i("TRACKER_VERSION", "UPGRADING DATABASE TRACKING");
            current = 9;
            db.setVersion(DATABASE_VERSION);
        }


        if (current == 9) {
            Log.i("TRACKER_VERSION", "CURRENT VERSION 10");
            // Adds the timestamp and status columns that createTrackInDB writes and that the save,
            // cleanup and listing methods read.
            db.execSQL("ALTER TABLE tracks ADD COLUMN timestamp INTEGER;");
            db.execSQL("ALTER TABLE tracks ADD COLUMN status TEXT;");
            db.setVersion(DATABASE_VERSION);
        }
    }


    /**
     * Method for existing one table in the tracking database.
     * @param taula is the name of the table to verify.
     * @return boolean for check the existence of the table.
     */
    private synchronized boolean existTableInSkitudeTrackingDatabase(String taula) {
        Log.i(TAG, "existTableInSkitudeTrackingDatabase");
        String SQL_STATEMENT = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + taula + "'";
        boolean existence = false;

        SQLiteDatabase sqlDB = getMyDataBase();

        try {
            sqlDB.beginTransaction();

            Cursor myCursorExistent = sqlDB.rawQuery(SQL_STATEMENT, null);
            try {
                if (myCursorExistent.getCount() > 0) {

                    existence = true;
                }
                sqlDB.setTransactionSuccessful();
            }
            finally {
                if (myCursorExistent != null && !myCursorExistent.isClosed()) {

                    myCursorExistent.close();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // inTransaction guards endTransaction, so a failure before or inside beginTransaction
            // does not raise a second error here.
            if (sqlDB.inTransaction()) {
                sqlDB.endTransaction();
            }
        }
        return existence;
    }

    /**
     * Method for creating a new current track in the tracking database.
     * @param context for check preferences.
     * @param callengeId is the id of the challenge if the current track is a route challenge track.
     * @return Returns the current track.
     */
    public synchronized Track createTrackInDB(Context context, String callengeId) {

        // Get the sharedPreferences
        SharedPreferences prefs = SharedPreferencesHelper.getInstance(context).getSP();

        Track currentTrack = new Track();

        // Open database
        SQLiteDatabase sqldb = getMyDataBase();


        // Save a new track in tracks table
        long milis = System.currentTimeMillis();
        // Stored in seconds, so 12345678 ms becomes 12345; uploadTracks later sends this value as
        // app_timestamp.
        long timestampActual = milis / 1000;

        // Date and time are formatted from the same millisecond value, so both fields describe one
        // instant in the device's default time zone.
        final String dateTrack = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(milis));
        final String timeTrack = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(milis));

        ContentValues args = new ContentValues();

        // Put the values of the current track
        args.put("name", currentTrack.getName());
        args.put("time", timeTrack);
        args.put("date", dateTrack);
        args.put("resort_id", com.syrivan.skitudelibrary.Globalvariables.getIdResort());

        // Timestamp setup
        Log.i("Upload", "timestamp: " + timestampActual);
        args.put("timestamp", timestampActual);
        // Every new row starts as unsaved; saveCurrentTrack sets it to saved, and
        // getNotSynchroTracks lists only saved rows.
        args.put("status", "unsaved");

        // Insert the challenge if there is one
        if (!callengeId.isEmpty()) {
            // The challenge id arrives as text: an empty string or "0" stores no challenge_id, and
            // "42" stores 42. A null argument or non-numeric text throws before the insert, so no
            // row is created.
            int callengeIdInt = Integer.parseInt(callengeId);
            if (callengeIdInt != 0) {
                args.put("challenge_id", callengeIdInt);
            }
        }

        //Check the last activity
        if (prefs.getString("userLastActivity", "").isEmpty()) {
            // Without a remembered last activity the type follows the season: the default "winter"
            // gives ski and any other value gives walking.
            if (prefs.getString("seasonMode", "winter").equals("winter")) {
                args.put("type", "ski");
            } else {
                args.put("type", "walking");
            }
        } else {
            // A remembered activity takes precedence over the season rule.
            args.put("type", prefs.getString("userLastActivity", ""));
        }

        // insert returns the new row id, or -1 when the insert fails, and that value becomes the
        // track id used by every later update and delete.
        currentTrack.setTrackId(sqldb.insert("tracks", null, args));
        return currentTrack;
    }


    /**
     * Method for adjusting local tracks, tag unsaved tracks as saved when a new recording is created to avoid loop on sending.
     * @param idTrackActual is the id of the track being recorded, which is left untouched.
     */
    public synchronized void analizeLocalTracksAndUpdateIfNeeded(long idTrackActual){
        // Runs three independent cleanup steps, each in its own transaction; a failure in one is
        // logged and the next still runs. Nothing happens when the tracks table is missing.
        Log.i(TAG, "analizeLocalTracksAndUpdateIfNeeded");
        if (existTableInSkitudeTrackingDatabase("tracks")){

            SQLiteDatabase sqldb = getMyDataBase();
            // Tag the tracks without type as untagged
            try {
                sqldb.beginTransaction();
                // Fills only NULL types, so rows that already have a type keep it.
                sqldb.execSQL("UPDATE tracks SET type = 'untagged' WHERE type IS NULL");
                sqldb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                sqldb.endTransaction();
            }

            // Check if exists duplicates with the same URL,
            // if thats the case we clear the url of all of them
            try {
                sqldb.beginTransaction();
                // Every url held by two or more rows is cleared on all of them: two rows sharing
                // url u both become NULL, while a row with a unique url keeps it.
                sqldb.execSQL("UPDATE tracks SET url = NULL WHERE url in (select url from tracks  where url is not NULL group by url having count(*) > 1)");
                sqldb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                sqldb.endTransaction();
            }

            // All tracks that at this moment are not set as saved
            // will be now set as saved, with their url cleared, to avoid a send loop with the server
            String sqlStatement;
            if (idTrackActual != 0) {
                // The explicit IS NULL test is needed because NULL <> 'saved' is not true in SQL,
                // so rows with no status would otherwise be skipped. The row being recorded is
                // excluded by id; an id of 0 means no recording, and every row is included.
                sqlStatement = "update tracks set status = 'saved', url = NULL where (status <> 'saved' or status is null) and _id <> ("+ idTrackActual +")";
            }
            else{
                sqlStatement = "update tracks set status = 'saved', url = NULL where (status <> 'saved' or status is null)";
            }
            try {
                sqldb.beginTransaction();
                sqldb.execSQL(sqlStatement);
                sqldb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                sqldb.endTransaction();
            }
        }
    }

    /**
     * Method for updating the url of a local track.
     * @param trackUrl is the current url of this local track.
     * @param trackId is the current track.
     */
    public synchronized void updateTrackUrl(String trackUrl, String trackId) {

        // Open database.
        SQLiteDatabase sqldb = getMyDataBase();

        try {
            sqldb.beginTransaction();
            // QueryHelper builds the SQL text; an error is logged and the transaction ends without
            // being marked successful, so the change rolls back.
            sqldb.execSQL(QueryHelper.UpdateUrlTrackWithId(trackUrl, trackId));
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
     * Method for updating data of the current on tracking database
     */
    public synchronized void updateTrackDBData(Track currentTrack, long mTotalMilis) {

        // Writes the running statistics of the recording to its row, matched by track id through a
        // bound argument; name, status and url are left unchanged.
        SQLiteDatabase sqldb = getMyDataBase();
        try {
            ContentValues args = new ContentValues();

            args.put("duration", mTotalMilis);
            args.put("max_speed", currentTrack.getMax_speed());
            args.put("mean_speed", currentTrack.getMean_speed());
            args.put("distance", currentTrack.getDistance());
            args.put("distance_neg", currentTrack.getDistance_neg());
            args.put("distance_pos", currentTrack.getDistance_pos());
            args.put("height_diff_pos", currentTrack.getHeight_diff_pos());
            args.put("height_diff_neg", currentTrack.getHeight_diff_neg());
            args.put("height_diff", currentTrack.getHeight_diff());
            // ContentValues keeps one value per key, so this second duration replaces mTotalMilis
            // put above, and the column receives currentTrack.getDuration().
            args.put("duration", currentTrack.getDuration());
            args.put("max_height", currentTrack.getMax_height());
            args.put("min_height", currentTrack.getMin_height());
            args.put("mean_incline_descend", currentTrack.getMean_incline_descend());
            args.put("mean_incline_ascend", currentTrack.getMean_incline_ascend());
            args.put("num_drops_ascend", currentTrack.getNum_drops_ascend());
            args.put("num_drops_descend", currentTrack.getNum_drops_descend());

            String where = "_id = ?";
            String[] selectionArgs = {Long.toString(currentTrack.getTrackId())};

            sqldb.beginTransaction();
            // update changes nothing when the id matches no row, for example after an insert
            // returned -1, and raises no error in that case.
            sqldb.update("tracks", args, where, selectionArgs);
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
     * Method for finishing the current track or update the current track.
     * @param currentTrack is the current track.
     * @param savedPointsCounter is the total points saved on the current recording.
     * @param mTotalMilis is the current value of the recording counter in milliseconds.
     * @param isRouteTrack indicates if the current track belongs to a route challenge.
     * @param context is the current context.
     */
    public synchronized void finishOrUpdateTrackData(Track currentTrack, int savedPointsCounter, long mTotalMilis, boolean isRouteTrack, Context context) {

        // With at least one saved point the row is filled in and kept; otherwise the track, its
        // subtracks and its points are deleted. Only route challenge tracks are queued for upload
        // here, while other tracks wait for saveCurrentTrack.
        SQLiteDatabase sqldb = getMyDataBase();

        // Only keep the track if at least one point was saved
        if ( savedPointsCounter >= 1) {

            String nameTrack;

            // Update track
            ContentValues args = new ContentValues();

            // Route tracks take their name from the challengeTitle preference and their type from
            // the season: summer gives walking, and anything else, including the default winter,
            // gives randonnee.
            if (isRouteTrack) {
                nameTrack = SharedPreferencesHelper.getInstance(context).getString("challengeTitle", "");
                String typeTrack;
                if (SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter").equals("summer")) {
                    typeTrack = "walking";
                } else {
                    typeTrack = "randonnee";
                }
                args.put("type", typeTrack);
            } else {
                // Other tracks are named with the current time in a day-month-year
                // hours:minutes:seconds pattern, and their type stays as set at creation.
                nameTrack = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis())).trim();
            }

            args.put("name", nameTrack);
            args.put("duration", mTotalMilis);
            args.put("description", "Description");
            args.put("max_speed", currentTrack.getMax_speed());
            args.put("mean_speed", currentTrack.getMean_speed());
            args.put("distance", currentTrack.getDistance());
            args.put("distance_neg", currentTrack.getDistance_neg());
            args.put("distance_pos", currentTrack.getDistance_pos());
            args.put("height_diff_pos", currentTrack.getHeight_diff_pos());
            args.put("height_diff_neg", currentTrack.getHeight_diff_neg());
            args.put("height_diff", currentTrack.getHeight_diff());
            // As in updateTrackDBData, this later duration entry replaces mTotalMilis.
            args.put("duration", currentTrack.getDuration());
            args.put("max_height", currentTrack.getMax_height());
            args.put("min_height", currentTrack.getMin_height());
            // Status is not part of this update, so the row keeps the unsaved status from
            // createTrackInDB unless saveCurrentTrack or the cleanup in
            // analizeLocalTracksAndUpdateIfNeeded changes it.
            args.put("url", currentTrack.getUrl());
            args.put("sync", 1);
            args.put("mean_incline_descend", currentTrack.getMean_incline_descend());
            args.put("mean_incline_ascend", currentTrack.getMean_incline_ascend());
            args.put("num_drops_ascend", currentTrack.getNum_drops_ascend());
            args.put("num_drops_descend", currentTrack.getNum_drops_descend());

            String where = "_id = ?";
            String[] selectionArgs = {Long.toString(currentTrack.getTrackId())};

            Log.i("trackingService", "APUUUUUUUNT DE FER L'INSERT!!!!");
            // This update runs outside a transaction and has no catch, so an SQL error here
            // propagates to the caller.
            sqldb.update("tracks", args, where, selectionArgs);


            if (isRouteTrack) {
                // The clause is appended to SELECT * FROM tracks, so only this row is queued.
                uploadTracks(context, "WHERE _id = " + currentTrack.getTrackId());
            }

        } else {
            // A count of zero or less removes the track entirely, through the same path as
            // discarding a recording.
            deleteCurrentTrack(currentTrack.getTrackId());
        }
    }


    /**
     * Method for saving the current track of the panel.
     * @param context is the current context.
     * @param idTrack is the value of the idTrack to match in the array of timeline.
     * @param nameTrack is the name of the track inserted by the user
     * @param trackTypeSelected is the name type of the track inserted by the user
     */
    public synchronized void saveCurrentTrack(Context context, long idTrack, String nameTrack, String trackTypeSelected) {

        // Writes the user's name and type, the current resort and the saved status in one
        // statement, then announces the save and queues the row for upload.
        SQLiteDatabase sqldb = getMyDataBase();

        // sqlEscapeString wraps the text in single quotes and doubles any inner quote, so O'Neil
        // becomes 'O''Neil' and can sit inside the statement as a literal.
        nameTrack = DatabaseUtils.sqlEscapeString(nameTrack);

        sqldb.beginTransaction();
        // String.valueOf turns a null type into the text null before escaping, so the column then
        // holds the string 'null' rather than SQL NULL.
        String SQLUpdateStatement = "UPDATE tracks SET name=" + nameTrack + ",resort_id=" +
                com.syrivan.skitudelibrary.Globalvariables.getIdResort() + ", status = 'saved', type=" +
                DatabaseUtils.sqlEscapeString(String.valueOf(trackTypeSelected)) + " WHERE _id=" + idTrack;

        try {

            sqldb.execSQL(SQLUpdateStatement);
            sqldb.setTransactionSuccessful();

        } catch (Exception e) {
            Log.i("Upload", "Exception " + e);

        } finally {

            sqldb.endTransaction();
        }

        // The notification and the upload still follow when the update threw, because that
        // exception is only logged.
        NotificationCenter.defaultCenter().postNotification(NotificationCenter.NOTIFICATION_TRACK_SAVED_LOCAL, null);
        uploadTracks(context, "WHERE _id = " + idTrack);
    }

    /**
     * Method for deleting offline tracks.
     * @param idTrackValue is the value of the idTrack to delete.
     */
    public synchronized void deleteOfflineTrack(long idTrackValue) {

        // Removes only the tracks row; unlike deleteCurrentTrack, it leaves the subtracks and
        // points carrying that track id. There is no catch, so a failing delete ends the
        // transaction and then throws to the caller.
        SQLiteDatabase sqldb = getMyDataBase();
        try {
            sqldb.beginTransaction();

            // Delete track
            sqldb.execSQL("DELETE FROM tracks WHERE _id=" + idTrackValue);
            sqldb.setTransactionSuccessful();

        } finally {

            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }
    }

    /**
     * Method for delete the current track.
     * @param idCurrentTrack is the value of the current track.
     */
    public synchronized void deleteCurrentTrack(long idCurrentTrack) {

        // Removes the track row, then its subtracks and points by their track column, all with
        // bound arguments. The three deletes are separate statements with no shared transaction,
        // so a failure partway keeps the deletes that already ran.
        SQLiteDatabase sqldb = getMyDataBase();

        String where = "_id = ?";
        String [] selectionArgs = {Long.toString(idCurrentTrack)};
        sqldb.delete("tracks", where, selectionArgs);

        where = "track = ?";
        String [] selectionArgs2 = {Long.toString(idCurrentTrack)};
        sqldb.delete("subtracks", where, selectionArgs2);

        where = "track = ?";
        String [] selectionArgs3 = {Long.toString(idCurrentTrack)};
        sqldb.delete("points", where, selectionArgs3);
    }


    /**
     * Method for queueing the upload of tracks.
     * @param context is the current context.
     * @param selectionTracks is the query to add to the initial statement to get the correct tracks.
     */
    public synchronized void uploadTracks(Context context, String selectionTracks) {

        // Reads the selected rows and queues one track upload per row. The transaction covers only
        // the read, and an error partway is logged after the rows already handed to UploadQueue
        // stay queued.
        SQLiteDatabase sqldb = getMyDataBase();

        try {
            sqldb.beginTransaction();

            // Retrieve track from database
            String SQL_statement = "SELECT * FROM tracks " + selectionTracks;
            // selectionTracks is appended as raw SQL: "WHERE _id = 7" gives SELECT * FROM tracks
            // WHERE _id = 7, and an empty string selects every row.
            Cursor cursor = sqldb.rawQuery(SQL_statement, null);
            String timestamp;
            String challenge_id;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    timestamp = "";
                    // getColumnIndex returns -1 for an absent column, so a file without timestamp
                    // or challenge_id still uploads, just without those fields.
                    if (cursor.getColumnIndex("timestamp") != -1) {
                        timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                    }
                    challenge_id = "";
                    if (cursor.getColumnIndex("challenge_id") != -1) {
                        challenge_id = cursor.getString(cursor.getColumnIndex("challenge_id"));
                    }

                    String idTrackInt = cursor.getString(cursor.getColumnIndex("_id"));
                    String nameTrack = cursor.getString(cursor.getColumnIndex("name"));
                    String timeTrack = cursor.getString(cursor.getColumnIndex("time"));
                    String dateTrack = cursor.getString(cursor.getColumnIndex("date"));
                    String durationTrack = cursor.getString(cursor.getColumnIndex("duration"));
                    String idResortInt = cursor.getString(cursor.getColumnIndex("resort_id"));
                    String distanceTrack = cursor.getString(cursor.getColumnIndex("distance"));
                    String maxSpeedTrack = cursor.getString(cursor.getColumnIndex("max_speed"));
                    String meanSpeedTrack = cursor.getString(cursor.getColumnIndex("mean_speed"));
                    String heightDiffTrack = cursor.getString(cursor.getColumnIndex("height_diff"));
                    String descriptionTrack = cursor.getString(cursor.getColumnIndex("description"));
                    String typeTrack = cursor.getString(cursor.getColumnIndex("type"));

                    String heightDiffPosTrack = cursor.getString(cursor.getColumnIndex("height_diff_pos"));
                    String heightDiffNegTrack = cursor.getString(cursor.getColumnIndex("height_diff_neg"));
                    String distancePosTrack = cursor.getString(cursor.getColumnIndex("distance_pos"));
                    String distanceNegTrack = cursor.getString(cursor.getColumnIndex("distance_neg"));
                    String nbAscendingSlopesTrack = cursor.getString(cursor.getColumnIndex("num_drops_ascend"));
                    String nbDescendingSlopesTrack = cursor.getString(cursor.getColumnIndex("num_drops_descend"));
                    String meanInclineAscendTrack = cursor.getString(cursor.getColumnIndex("mean_incline_ascend"));
                    String meanInclineDescendTrack = cursor.getString(cursor.getColumnIndex("mean_incline_descend"));
                    String maxheightTrack = cursor.getString(cursor.getColumnIndex("max_height"));
                    String minHeightTrack = cursor.getString(cursor.getColumnIndex("min_height"));



                    // Retrieve the USER settings
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // Gender comes from the default shared preferences: an empty value sends no
                    // gender, a value equal to the second entry of Gender_values sends female, and
                    // any other value sends male.
                    String userGender = prefs.getString(ProfileHelper.GENDER_PREF, "");

                    String userGenderDrupal = "";
                    if(userGender.isEmpty()) {
                        userGenderDrupal = "";
                    }
                    else {
                        if(userGender.equals(context.getResources().getStringArray(R.array.Gender_values)[1])) {
                            userGenderDrupal = "female";
                        }
                        else {
                            userGenderDrupal = "male";
                        }
                    }

                    // A row with no resort falls back to the resort currently held in
                    // Globalvariables.
                    if (idResortInt == null || idResortInt.isEmpty()) {
                        idResortInt = String.valueOf(Globalvariables.getIdResort());
                    }

                    HashMap<String, String> trackMetaData = new HashMap<String, String>();

                    // A null or empty timestamp or challenge id is left out of the map rather than
                    // sent empty, while the other fields are put even when null.
                    if (timestamp != null && !timestamp.isEmpty()) {
                        trackMetaData.put("app_timestamp", timestamp);
                    }
                    trackMetaData.put("name", nameTrack);
                    trackMetaData.put("time", timeTrack);
                    trackMetaData.put("date", dateTrack);
                    trackMetaData.put("description", descriptionTrack);
                    trackMetaData.put("duration", durationTrack);
                    trackMetaData.put("resort_id", idResortInt);
                    trackMetaData.put("distance", distanceTrack);
                    trackMetaData.put("max_speed", maxSpeedTrack);
                    trackMetaData.put("mean_speed", meanSpeedTrack);
                    trackMetaData.put("height_diff", heightDiffTrack);
                    trackMetaData.put("type", typeTrack);
                    trackMetaData.put("height_diff_pos", heightDiffPosTrack);
                    trackMetaData.put("height_diff_neg", heightDiffNegTrack);
                    trackMetaData.put("distance_pos", distancePosTrack);
                    trackMetaData.put("distance_neg", distanceNegTrack);
                    trackMetaData.put("num_drops_ascend", nbAscendingSlopesTrack);
                    trackMetaData.put("num_drops_descend", nbDescendingSlopesTrack);
                    trackMetaData.put("mean_incline_ascend", meanInclineAscendTrack);
                    trackMetaData.put("mean_incline_descend", meanInclineDescendTrack);
                    trackMetaData.put("max_height", maxheightTrack);
                    trackMetaData.put("min_height", minHeightTrack);


                    if (challenge_id != null && !challenge_id.isEmpty()) {
                        trackMetaData.put("challenge_id", challenge_id);
                    }

                    if (!userGenderDrupal.isEmpty()) {
                        trackMetaData.put("gender", userGenderDrupal);
                    }
                    trackMetaData.put("responsetype", "json");

                    // Each row becomes one queued operation of kind track, passed together with
                    // its row id as text.
                    UploadQueue.getInstance().addOperation(context, "track", trackMetaData, idTrackInt);

                    cursor.moveToNext();
                }
            }
            cursor.close();
            sqldb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("Upload", "Exception: " + e);

        } finally {

            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }
    }


    /**
     * Method for returning al the not synchronized tracks.
     * @param username is the owner of tracks.
     * @return Returns an ArrayList with timeline items of the not recently uploaded tracks.
     */
    public synchronized ArrayList<TimelineItem> getNotSynchroTracks(String username) {
        // Builds timeline items from the rows returned by QueryHelper's query, keeps only rows
        // whose status is saved and copies username onto each item. An exception stops the scan
        // and is logged, and the items collected so far are returned.
        Log.i(TAG, "getNotSynchroTracks");
        String SQL_STATEMENT = QueryHelper.getNotSynchroTracks();

        ArrayList<TimelineItem> localTracks = new ArrayList<TimelineItem>();

        SQLiteDatabase sqlDB = getMyDataBase();

        try {
            sqlDB.beginTransaction();

            Cursor cursor = sqlDB.rawQuery(SQL_STATEMENT, null);
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        TimelineItem item = new TimelineItem();
                        item.setUserName(username);
                        item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        item.setType("track");
                        item.setActivityName(cursor.getString(cursor.getColumnIndex("name")));
                        item.setDate(cursor.getString(cursor.getColumnIndex("date")));
                        item.setTime(DateAndTimeHelper.getMediumTime(cursor.getLong(cursor.getColumnIndex("duration"))));
                        item.setLayout("");
                        item.setTrackType(cursor.getString(cursor.getColumnIndex("type")));
                        item.setIsLocal(true);
                        item.setTimestamp(cursor.getInt(cursor.getColumnIndex("timestamp")));
                        item.setActivityThumbnail("");
                        item.setTrackUrl("");
                        int distancia = cursor.getInt(cursor.getColumnIndex("distance"));
                        // Distance is shown in metres below 1000 and in whole kilometres
                        // otherwise, with integer division: 850 gives 850 m and 2500 gives 2 km.
                        if (distancia < 1000) {
                            item.setDistance(distancia + " m");
                        } else {
                            item.setDistance(distancia / 1000 + " km");
                        }
                        item.setClimb(cursor.getString(cursor.getColumnIndex("height_diff_pos")) + " m");
                        item.setDrop(cursor.getString(cursor.getColumnIndex("height_diff_neg")));
                        item.setLayoutVisivility(0);
                        // equals is called on the stored status, so a row with a NULL status
                        // throws here and ends the scan through the outer catch.
                        if(cursor.getString(cursor.getColumnIndex("status")).equals("saved")){
                            localTracks.add(item);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            sqlDB.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqlDB.inTransaction()) {
                sqlDB.endTransaction();
            }
        }
        return localTracks;
    }

    /**
     * Method for saving a subtrack in the database
     * @param currentTrackId an id of type long, id of the current track
     */
    public synchronized long saveSubtrack (long currentTrackId) {
        // Rejects a negative track id and accepts zero; the new subtracks row points at the track,
        // and its id is returned, or -1 when the insert fails.
        if (currentTrackId < 0) {
            throw new IllegalArgumentException("Track and segments may not the less then 0.");
        } else {

            // Open database
            SQLiteDatabase sqldb = getMyDataBase();

            // First create subtrack
            ContentValues args = new ContentValues();
            args.put("track", currentTrackId);
            return sqldb.insert("subtracks", null, args);
        }
    }

    /**
     * Method for adding the ascend field depending if the current track is ascending or no
     * @param ascend an integer to indicate if the track if ascending or not
     * @param currentSubTrackId currentTrack
     */
    public synchronized void subtrackIsAscend(int ascend, long currentSubTrackId) {

        // Open database.
        SQLiteDatabase sqldb = getMyDataBase();

        try {
            sqldb.beginTransaction();
            // QueryHelper builds the statement from the ascend flag and the subtrack id; an error
            // is logged and the change rolls back.
            sqldb.execSQL(QueryHelper.MakeSubtrackAscendQuery(ascend, currentSubTrackId));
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
     * Method for returning the coordinates, placemarks and line strings needed to create a KML file
     *@param trackId is the value of track to inspect from the DB.
     */
    public synchronized ArrayList<String> getCoordinatesAndPlacemarkFromDb(String trackId) {
        // Walks the track's points once and fills three builders together. The returned list
        // holds, in order, all coordinates, one Placemark per point and one LineString per segment
        // closed by a pause. An exception stops the walk, and whatever was built so far is still
        // returned.
        SQLiteDatabase sqldb = getMyDataBase();
        StringBuilder strb = new StringBuilder();
        StringBuilder strbSubTrack = new StringBuilder();

        StringBuilder coordinatesStrb = new StringBuilder();
        StringBuilder placemarkStrb = new StringBuilder();
        StringBuilder subTrackStrb = new StringBuilder();

        try {
            sqldb.beginTransaction();

            // Retrieve points from tracking database
            Cursor myCursorPoints = sqldb.rawQuery(QueryHelper.getCoordinatesFromPointQuery(trackId), null);
            if (myCursorPoints.getCount() > 0) {

                double lat;
                double lng;
                int alt;
                String speed;
                int pauseInt;
                String pause;
                long timestamp;
                // Never changed inside the loop, so every placemark reports inclination 0.
                int inclinationInt = 0;

                // Starting before the first row, moveToNext visits each row exactly once and
                // returns false after the last.
                while (myCursorPoints.moveToNext()) {

                    // Get each point info
                    lat = myCursorPoints.getDouble(myCursorPoints.getColumnIndex("lat"));
                    lng = myCursorPoints.getDouble(myCursorPoints.getColumnIndex("lng"));
                    alt = myCursorPoints.getInt(myCursorPoints.getColumnIndex("altitude"));
                    speed = myCursorPoints.getString(myCursorPoints.getColumnIndex("speed"));
                    pauseInt = myCursorPoints.getInt(myCursorPoints.getColumnIndex("pause"));
                    pause = "";

                    if (speed == null) {
                        speed = "0";
                    }

                    try {
                        // The stored time is divided by 1000 into seconds, so 1234567 becomes
                        // 1234; a read failure records 0.
                        timestamp = myCursorPoints.getLong(myCursorPoints.getColumnIndex("time")) / 1000;
                    }
                    catch (Exception e) {
                        timestamp = 0;
                    }

                    if (pauseInt == 1) {
                        pause = "<pause>1</pause>";
                    }

                    strb.delete(0, strb.length());
                    // KML orders a coordinate as longitude, latitude, altitude, separated by
                    // commas, with a space between tuples: a point at lat 42.1, lng 2.5 and
                    // altitude 1800 becomes "2.5,42.1,1800 ".
                    strb.append(lng).append(",").append(lat).append(",").append(alt).append(" ");

                    strbSubTrack.append(strb.toString());
                    coordinatesStrb.append(strb.toString());

                    // Placemark string
                    placemarkStrb.append("<Placemark>" +
                            "<visibility>0</visibility>" +
                            "<TimeStamp>" +
                            "<when>")
                            .append(timestamp).append("</when></TimeStamp>" +
                                    "<Point><coordinates>")
                            .append(strb.toString()).append("</coordinates></Point>" +
                                    "<speed>").append(speed).append("</speed>" +
                                    "<inclination>").append(inclinationInt).append("</inclination>")
                            .append(pause)
                            .append("</Placemark>");

                    // A paused point closes the current segment: the points gathered since the
                    // last pause, including this one, become one LineString and the segment buffer
                    // is cleared. Points after the last pause appear in the coordinates and
                    // placemarks but in no LineString.
                    if (pauseInt == 1) {
                        subTrackStrb.append("<LineString>" +
                                "<extrude>1</extrude>" +
                                "<tessellate>1</tessellate>" +
                                "<altitudeMode>clampToGround</altitudeMode>" +
                                "<coordinates>")
                                .append(strbSubTrack.toString())
                                .append("</coordinates>" +
                                        "</LineString>");

                        strbSubTrack.delete(0, strbSubTrack.length());
                    }

                }
            }

            myCursorPoints.close();
            sqldb.setTransactionSuccessful();

        }
        catch (Exception e){
            Log.i("Upload", "Exception: " + e);
        }
        finally {
            if (sqldb.inTransaction()) {
                sqldb.endTransaction();
            }
        }

        // Callers read the three fragments by position, so their order must stay the same: 0
        // coordinates, 1 placemarks, 2 line strings.
        ArrayList<String > arrayStr = new ArrayList<String>();
        arrayStr.add(coordinatesStrb.toString());
        arrayStr.add(placemarkStrb.toString());
        arrayStr.add(subTrackStrb.toString());

        return arrayStr;
    }
}
