/*
 * Opens a bundled database of track types. On the first construction in a process, if no database
 * file exists yet, the helper copies the asset of the same name into place before SQLiteOpenHelper
 * ever opens it. If the copy fails, the partial file is removed. SQLiteOpenHelper then creates a
 * fresh file on first open, and onCreate adds an empty track_types table.
 */
package com.syrivan.skitudelibrary.Databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activity types a track can be tagged with (table track_types). Copied from the assets on first
 * use, like the other bundled databases.
 */
public class DataBaseHelperSkitudeTrackTypes extends SQLiteOpenHelper {

    private static final String DB_NAME = "skitude_track_types";
    private static final String TAG = "TRACK_TYPES";
    private static DataBaseHelperSkitudeTrackTypes trackTypesInstance;

    private DataBaseHelperSkitudeTrackTypes(Context context) {
        super(context, DB_NAME, null, 1);
        File dbFile = context.getDatabasePath(DB_NAME);
        // The copy happens only when no file exists, so a newer asset never replaces a copy
        // already on the device.
        if (!dbFile.exists()) {
            try {
                copyDataBase(context, dbFile);
            } catch (IOException e) {
                Log.i(TAG, "No track types asset: " + e);
                // Removing the partial file keeps a truncated database from being opened.
                dbFile.delete();
            }
        }
    }

    public static synchronized DataBaseHelperSkitudeTrackTypes getInstance(Context context) {
        if (trackTypesInstance == null) {
            // The application context is kept, so the shared helper never holds an activity.
            trackTypesInstance = new DataBaseHelperSkitudeTrackTypes(context.getApplicationContext());
        }
        return trackTypesInstance;
    }

    private void copyDataBase(Context context, File dbFile) throws IOException {
        // Creates the databases directory, which may not exist on a fresh install before any
        // database is opened.
        dbFile.getParentFile().mkdirs();
        InputStream input = context.getAssets().open(DB_NAME);
        OutputStream output = new FileOutputStream(dbFile);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream; the loop also stops on 0.
        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }
        output.close();
        input.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE track_types (_id TEXT, name TEXT, type TEXT, layout TEXT, sortorder TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
