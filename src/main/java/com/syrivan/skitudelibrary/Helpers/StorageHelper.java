/*
 * Resolves the app's storage locations as File or path values. It covers an internal folder named
 * by the folder_name string resource, the cache folder, the external root, subfolders of the
 * public Pictures, Movies and Documents folders, and an internal Logs folder. Most getters create
 * their folder as a side effect. Two checks report whether external storage is mounted for reading
 * or for writing.
 */
package com.syrivan.skitudelibrary.Helpers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import com.syrivan.skitudelibrary.R;

import java.io.File;

public class StorageHelper {

    private static final String TAG = "STORAGE";

    public static String getInternalStorageDirectory(Context ctx) { //APP FOLDER
        // The mkdirs result is ignored, so the path is returned even if the folder could not be
        // created.
        File internalStoragePath = new File(ctx.getFilesDir() + "/"+ctx.getResources().getString(R.string.folder_name));
        internalStoragePath.mkdirs();
        return internalStoragePath.toString();
    }

    public static File getCacheInternalStorageDirectory(Context ctx) { //APP CACHE FOLDER
        return ctx.getCacheDir();
    }

    public static File getPrivateExternalStorageDirectory() { //EXTERNAL STORAGE ROOT
        return Environment.getExternalStorageDirectory();
    }

    public static File getPublicExternalStorageDirectory(String type) { //PUBLIC EXTERNAL STORAGE
        return Environment.getExternalStoragePublicDirectory(type);
    }

    public static String getSkitudePhotosDirectory(Resources res) { //PUBLIC SKITUDE PHOTOS FOLDER
        File skitudeFotosDirectory = new File
                (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/" + res.getString(R.string.folder_name));
        if (!skitudeFotosDirectory.exists()) {
            skitudeFotosDirectory.mkdirs();
        }
        return skitudeFotosDirectory.toString();
    }

    public static String getSkitudeVideosDirectory(Resources res) { //PUBLIC SKITUDE VIDEOS FOLDER
        File skitudeVideosDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + "/" + res.getString(R.string.folder_name));
        if (!skitudeVideosDirectory.exists()) {
            skitudeVideosDirectory.mkdirs();
        }
        return skitudeVideosDirectory.toString();
    }

    public static File getSkitudeTracksDirectory() { //PUBLIC SKITUDE TRACKS FOLDER
        File skitudeTracksDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SkitudeTracks");
        // mkdirs also returns false when the folder already exists, so this message is logged on
        // every call after the first, not only on failure.
        if (!skitudeTracksDirectory.mkdirs()) {
            Log.i(TAG, "Tracks directory not created");
        }
        return skitudeTracksDirectory;
    }

    public static File getDatabaseLogsPathFile(Context ctx) { //INTERNAL SKITUDE LOGS FOLDER
        // Building on getInternalStorageDirectory makes sure the parent app folder is created
        // first.
        File pathFile = new File(getInternalStorageDirectory(ctx),"Logs");
        if (!pathFile.mkdirs()) {
            Log.i(TAG, "Logs directory not created");
        }
        return pathFile;
    }

    public static boolean isExternalStorageWritable() { //CHECK IF EXTERNAL STORAGE IS WRITABLE
        String state = Environment.getExternalStorageState();
        // Writable only when fully mounted; a read-only mount counts as readable but not writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable() { //CHECK IF EXTERNAL STORAGE IS READABLE
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

}
