package com.syrivan.skitudelibrary.Helpers;

import android.content.Context;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperFavResorts;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperPoisNotification;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeFF;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeGeophotos;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeTrackTypes;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeTracking;

/**
 * Creates the local database helpers at start-up, so the bundled databases are copied from the
 * assets and the device-only ones are created before any screen needs them.
 */
public class DatabaseInstantiatorHelper {

    public static void createDatabaseInstances(Context context) {
        DataBaseHelperAppData.getInstance(context);
        DataBaseHelperSkitudeData.getInstance(context);
        DataBaseHelperSkitudeFF.getInstance(context);
        DataBaseHelperSkitudeGeophotos.getInstance(context);
        DataBaseHelperSkitudeTracking.getInstance(context);
        DataBaseHelperSkitudeTrackTypes.getInstance(context).getReadableDatabase();
        DataBaseHelperFavResorts.getInstance(context).getWritableDatabase();
        DataBaseHelperPoisNotification.getInstance(context).getWritableDatabase();
    }
}
