package com.syrivan.skitudelibrary.Databases;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.SkitudeConstants;

/**
 * Background refresh of the downloaded databases. Extra "orderId": 0 at launch (every database),
 * 1 on return to the foreground (app data, resort catalogue and real-time data only). After each
 * database it sends a local broadcast whose "dataBaseName" extra names it.
 */
public class DataBaseDownloaderService extends IntentService {

    public static final String BROADCAST_ACTION = "com.syrivan.skitudelibrary.BackgroundTasks.BroadcastNotifier";
    public static final String EXTRA_DATABASE_NAME = "dataBaseName";
    private static final String TAG = "DataBaseDownloader";

    public DataBaseDownloaderService() {
        super("DataBaseDownloaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int orderId = intent != null ? intent.getIntExtra("orderId", 0) : 0;
        Context context = getApplicationContext();
        Log.i(TAG, "Sync order " + orderId);

        if (orderId == 0) {
            DataBaseHelperStrings.getInstance(context).unzipDB();
            notifyDownloaded(SkitudeConstants.STRINGS_DATA_BASE);
        }

        DataBaseHelperAppData.getInstance(context).unzipDB(context);
        notifyDownloaded(SkitudeConstants.APP_DATA_BASE);

        downloadResortCatalogue(context);

        if (Globalvariables.getIdResort() > 0) {
            DataBaseHelperSkitudeRTDATA.getInstance(context).unzipDB(context);
            notifyDownloaded(SkitudeConstants.REAL_TIME_DATA_BASE);
            if (orderId == 0) {
                DataBaseHelperSkitudePois_Dynamic.getInstance(context).unzipDB(context);
                notifyDownloaded(SkitudeConstants.POIS_DATA_BASE);
            }
        }
    }

    /**
     * The catalogue is fetched only when the app data announces a newer version
     * ("resorts_db_version"). Its download runs on the serial AsyncTask executor, so the
     * broadcast is queued on that executor behind it.
     */
    private void downloadResortCatalogue(Context context) {
        String remoteVersion = SharedPreferencesHelper.getInstance(context).getString("resorts_db_version", "");
        try {
            DataBaseHelperSkitudeData skitudeData = DataBaseHelperSkitudeData.getInstance(context);
            if (remoteVersion.isEmpty() || Double.valueOf(remoteVersion) <= skitudeData.getDBVersion()) {
                return;
            }
            skitudeData.downloadAndUnzipDataBase(remoteVersion);
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    notifyDownloaded(SkitudeConstants.SKITUDE_DATA_BASE);
                }
            });
        } catch (NumberFormatException e) {
            Log.i(TAG, "Bad resorts_db_version: " + remoteVersion);
        }
    }

    private void notifyDownloaded(String dataBaseName) {
        Intent localIntent = new Intent(BROADCAST_ACTION);
        localIntent.putExtra(EXTRA_DATABASE_NAME, dataBaseName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
