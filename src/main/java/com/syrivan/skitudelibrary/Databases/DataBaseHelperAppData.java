/*
 * Keeps one SQLite app-data file, app.db, in the app's database folder and reads configuration,
 * flags, challenges, banners and geofence areas from it. The file is copied from a bundled asset
 * on first run and can be replaced by a zipped copy downloaded over HTTP. getInstance hands out a
 * shared helper whose constructor resolves the path and then copies or opens the file. Every query
 * method gets its handle from getMyDataBase, which reopens the handle when a failed copy or
 * unzipDB left it null. The synchronized methods never interleave on one helper, and the volatile
 * isDownloading flag lets other threads see a download without taking that lock. Most queries run
 * inside a transaction, print and swallow exceptions, and return false, 0, "", null or an empty
 * list on failure, while metadata and app-flag rows go into shared preferences and Globalvariables
 * instead of being returned.
 */
package com.syrivan.skitudelibrary.Databases;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import com.syrivan.skitudelibrary.BannerWidget.BannerItem;
import com.syrivan.skitudelibrary.Challenges.ChallengeItem;
import com.syrivan.skitudelibrary.Geofencing.PoligonGeofence;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.google.android.gms.maps.model.LatLng;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helper's own database is used only as the fallback in openDataBase and in close; regular
 * queries go through the handle that openDataBase opens by path.
 */
public class DataBaseHelperAppData extends SQLiteOpenHelper implements DatabaseErrorHandler{

	/**
	 * Log tag for the lifecycle and download messages; getGeofenceList and getChallengesFromDB log
	 * under their own tags.
	 */
	private String TAG = "AppData";

	/**
	 * Static, and overwritten by each constructor call from context.getDatabasePath with a
	 * trailing slash, so DB_PATH + DB_NAME forms the full file path that every file operation here
	 * uses.
	 */
	private static String DB_PATH = "";

	private static String DB_NAME = "app.db";

	/**
	 * The single open handle handed to the query methods by getMyDataBase; unzipDB sets it to null
	 * while it swaps the file, so the next access reopens it.
	 */
	private SQLiteDatabase myDataBase;

	/**
	 * Singleton slot; unzipDB clears it after a download, so the next getInstance call builds a
	 * fresh helper and re-runs the constructor's copy-or-open step.
	 */
	private static DataBaseHelperAppData AppDataInstance;

    /**
     * Volatile so that a thread polling isDownloading() sees the value written inside the
     * synchronized unzipDB without taking the instance lock itself.
     */
    private static volatile boolean isDownloading = false;

	/**
	 * Static synchronized, so two threads racing on first use still get one helper; only the first
	 * caller's context is used, and later contexts are ignored while the slot is filled.
	 */
	public  static synchronized DataBaseHelperAppData getInstance(Context context){
		if(AppDataInstance == null) {
			AppDataInstance = new DataBaseHelperAppData(context);
		}
		return AppDataInstance;
	}
	/**
	 * Constructor. Uses the passed context to resolve the database path and to access
	 * the application assets.
	 * 
	 * @param context
	 */
	public DataBaseHelperAppData(Context context) {

		// Version 1 with no cursor factory; onCreate and onUpgrade are empty, so the helper never
		// builds or migrates a schema and the file's content comes from the asset or the download.
		super(context, DB_NAME, null, 1);

        // Must be set before createDataBase because checkDataBase, copyDataBase and openDataBase
        // all build the file path from this static.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent()+"/";
        this.createDataBase(context);
	}	

	/**
	 * Copies the bundled database from the assets if it doesn't exist yet, then opens it.
	 * */
	public synchronized void createDataBase(Context context){
	
		boolean dbExist = checkDataBase();

		// The asset is only copied when no app.db exists, so a downloaded database is never
		// overwritten by the bundled one. A copy failure is logged and the partial app.db deleted,
		// which leaves myDataBase null until getMyDataBase() tries to open it again.
		if(!dbExist){      
			try{
				this.copyDataBase(context);
				this.openDataBase();
				
			}catch (Exception e){
				Log.e(TAG, "copyDataBase failed", e);
				new File(DB_PATH + DB_NAME).delete();
			}
		}else{
			this.openDataBase();
		}

	}

	/**
	 * Returns true when at least one pages row has referencia equal to name. The value is bound
	 * through ?, so quotes in name need no escaping. Any failure, including one rethrown by the
	 * inner block, ends in the outer catch and yields false.
	 */
	public synchronized boolean existPage(String name){
		boolean db = false;
		Cursor myCursorExistent;

		final String SQL_STATEMENT = "SELECT * FROM pages WHERE referencia=?";

		SQLiteDatabase myDataBase = this.getMyDataBase();
		
		try{

			myCursorExistent = myDataBase.rawQuery(SQL_STATEMENT, new String[]{name});

			// The inner try closes the cursor on both the normal and the throwing path before the
			// error reaches the outer catch.
			try{

				if(myCursorExistent.getCount()>0) {
						
					db = true;
				}

				
				if(myCursorExistent!=null && !myCursorExistent.isClosed()){
					myCursorExistent.close();
				}

			}catch(Throwable e){
				if(myCursorExistent!=null && !myCursorExistent.isClosed()){
					myCursorExistent.close();
				}
				
				throw(e);
				
			}
			
			
		}catch (Exception e) {
			e.printStackTrace();
		}

		return db;
	}	

	/** check if a table exist in the datebase
	 * @param taula 
	 * @return boolean
	 */
	public synchronized boolean existTableInAppData(String taula){
		boolean db = false;
		Cursor cursor;

		SQLiteDatabase sqldb = getMyDataBase();

		final String SQL_STATEMENT = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";

		try {

			// The transaction is marked successful only after the cursor is closed; on an
			// exception the finally ends it unmarked, which only rolls back a read.
			sqldb.beginTransaction();

			cursor = sqldb.rawQuery(SQL_STATEMENT, new String[]{taula});

			if(cursor.getCount()>0) {
							
							db = true;
						}

			cursor.close();		
		

			sqldb.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();	    	
		}finally{
			if (sqldb.inTransaction()) {
				sqldb.endTransaction();
			}
		}		


		return db;
	}

	/**
	 * Reads the version row from the key/value metadata table; unzipDB sends this number to the
	 * server. If the row is missing, moveToFirst returns false and getLong throws, so the catch
	 * leaves the result at 0.
	 */
	public synchronized long getDBVersion(){
		long DBVersion = 0;
		Cursor cursor = null;

		SQLiteDatabase sqldb = getMyDataBase();

		// getMetadataInfo queries the same table as metadata, because SQLite table names are
		// case-insensitive.
		final String SQL_STATEMENT = "SELECT value FROM Metadata WHERE key ='version'";

		try {
			sqldb.beginTransaction();
			cursor = sqldb.rawQuery(SQL_STATEMENT, null);
			cursor.moveToFirst();
			DBVersion = cursor.getLong(cursor.getColumnIndex("value"));
			
			cursor.close();		
		
			sqldb.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();	    	
		} finally{
			// The cursor is closed here as well because an exception between rawQuery and the
			// close in the try would otherwise leave it open.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (sqldb.inTransaction()) {
				sqldb.endTransaction();
			}
		}		

		return DBVersion;
	}
	
	
	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase(){
		Log.i(TAG, "checkDataBase");
		File dbFile = new File(DB_PATH + DB_NAME);

		return dbFile.exists();
	}	

	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transfering bytestream.
	 * *
	 */
	private synchronized void copyDataBase(Context context) throws IOException{
		// Streams the bundled asset of the same name into DB_PATH in 1024-byte chunks;
		// FileOutputStream creates the target or truncates it, and the loop stops when read
		// returns -1.
		Log.i(TAG, "copyDataBase");
		//Open your local db as the input stream

		InputStream myInput = context.getAssets().open(DB_NAME);

		// Path to the just created empty db

		String outFileName = DB_PATH + DB_NAME;

		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		Log.i(TAG, "Copying the tracking database to " + outFileName);
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
		Log.i(TAG, " DB copied");
	}
	/**
	 * Opens app.db read-write by path and creates an empty file if none exists;
	 * NO_LOCALIZED_COLLATORS skips the locale collator and the android_metadata table, which a
	 * prebuilt file may lack. If this throws SQLException, the helper's getReadableDatabase opens
	 * the same file name as a fallback.
	 */
	public synchronized void openDataBase(){
		Log.i(TAG, "openDataBase");
		
		try	
		{
			myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE|SQLiteDatabase.CREATE_IF_NECESSARY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}	
		catch(SQLException sqle)
		{
			sqle.printStackTrace();
			myDataBase = this.getReadableDatabase();
		}
	}

	/**
	 * Every query method gets its handle here; a null handle, left after a failed copy or a file
	 * swap in unzipDB, is reopened on demand.
	 */
	private synchronized SQLiteDatabase getMyDataBase(){
		if(myDataBase!=null){
			return myDataBase;
		}else{			
			openDataBase();
			return myDataBase;
		}
	}
	
	@Override
	public synchronized void close(){
		Log.i(TAG, "close");
		if(myDataBase != null) {
			myDataBase.close();
		}

		super.close();
	}	
	
	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	
	/**
	 * Downloads a zip holding a newer app.db and installs it. The request carries the Base64
	 * package name and the current getDBVersion value, so the version must be read before the file
	 * is touched. Any exception is printed and swallowed, and isDownloading is still reset
	 * afterwards.
	 */
	public synchronized void unzipDB(Context context){		
		
		long appVersion = this.getDBVersion();

        isDownloading = true;

		ZipInputStream zipInputStream = null;
		BufferedOutputStream bufferedOutputStream = null;

		try	{

			// NO_WRAP keeps the encoded name on one line with no trailing newline, which would
			// otherwise end up inside the query string.
			String base64PackageName = Base64.encodeToString(context.getPackageName().getBytes(), Base64.NO_WRAP);

			URL finalUrl = new URL("https://datacdn.example/app_specific_db/getnewappdb.php?app_id="+base64PackageName+"&version="+appVersion);
			URLConnection urlConnection = finalUrl.openConnection();
			zipInputStream = new ZipInputStream(urlConnection.getInputStream());
			FileOutputStream fileOutputStream;
			byte[] buffer;

			// Every entry is written to the same target, so when the zip holds several entries the
			// last one read is the one left in app.db.
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			while (zipEntry!=null) {
				File databaseDirectory = new File(DB_PATH);
				// mkdirs makes sure the databases folder exists, because on first run nothing may
				// have created it yet.
				databaseDirectory.mkdirs();
				File dataBase = new File(DB_PATH+ DB_NAME);
				

				// When a database is already present, the entry is first written to temp_app.db
				// and then moved over the closed live file. When none exists, it is written straight to
				// app.db.
				if (dataBase.exists()) {
					Log.i(TAG, "The Entry already exits!");
					Log.i(TAG, "The Entry is a file..");
					File tempDataBase = new File(DB_PATH + "temp_" + DB_NAME);
					// Writing to a temp file first keeps the live file intact while the entry
					// streams in; a broken transfer damages only the temp file.
					fileOutputStream = new FileOutputStream(tempDataBase.getPath());
					bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 2048);
					buffer = new byte[2048];
					int count;

					// read returns -1 at the end of the current entry, not of the whole zip, so
					// each pass of this loop copies exactly one entry.
					while ((count = zipInputStream.read(buffer, 0, 2048)) != -1) {
						bufferedOutputStream.write(buffer, 0, count);
					 }
					 bufferedOutputStream.flush();
					 bufferedOutputStream.close();				

					 // The open handle is closed before the live file is replaced; otherwise it
					 // would keep pointing at the file that is being replaced.
					 if (myDataBase != null) {
						 myDataBase.close();
						 myDataBase = null;
					 }
					 // renameTo signals failure by returning false rather than throwing; copy then
					 // writes the temp bytes over app.db, taking the destination first and the
					 // source second, and deletes the temp file.
					 if (!tempDataBase.renameTo(dataBase)) {
						 copy(dataBase,tempDataBase);
					 }

				} else {
					Log.i(TAG, "The Entry is a file..");

					// No database file exists yet, so nothing is open on it and the entry can be
					// written straight to app.db.
					fileOutputStream = new FileOutputStream(dataBase);
					bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 2048);
					buffer = new byte[2048];
					int count;

					while ((count = zipInputStream.read(buffer, 0, 2048)) != -1) {
						bufferedOutputStream.write(buffer, 0, count);
					 }
					 bufferedOutputStream.flush();
					 bufferedOutputStream.close();	
				}

				// closeEntry skips any unread bytes of the current entry before getNextEntry moves
				// on; a null entry ends the loop.
				zipInputStream.closeEntry();
				zipEntry = zipInputStream.getNextEntry();
			}

			zipInputStream.close();
			
			// Clearing the singleton makes the next getInstance call construct a new helper
			// instead of returning this one.
			AppDataInstance = null;
			// In the replace branch the handle is already null; in the direct-write branch it may
			// still be open, so it is closed here before reopening on the new file.
			if (myDataBase != null) {
				myDataBase.close();
			}
			this.openDataBase();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so a failure in mid-transfer still hands both streams to
			// Utils.closeQuietly.
			Utils.closeQuietly(bufferedOutputStream);
			Utils.closeQuietly(zipInputStream);
		}

        // Placed after the finally block, so the flag also drops after a swallowed exception.
        isDownloading = false;
	}
	
	@Override
	public void onCorruption(SQLiteDatabase dbObj) {
	}
	
	/**
	 * Copies tempDataBase into dataBase, destination first, with one FileChannel.transferTo call;
	 * opening dataBase with FileOutputStream truncates it first. The temp file is deleted
	 * afterwards, and an IOException from the transfer propagates to the caller before that
	 * delete.
	 */
	public synchronized void copy(File dataBase, File tempDataBase) throws IOException {
		Log.i(TAG, "Start coping..");
		FileOutputStream dataBaseStream = new FileOutputStream(dataBase);
		FileInputStream tempDataBaseoutStream = new FileInputStream(tempDataBase);

		try {
			FileChannel inChannel = tempDataBaseoutStream.getChannel();
			FileChannel outChannel = dataBaseStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			// These explicit closes happen before the finally; closeQuietly then covers the path
			// where transferTo threw.
			dataBaseStream.close();
			tempDataBaseoutStream.close();
		} finally {
			Utils.closeQuietly(dataBaseStream);
			Utils.closeQuietly(tempDataBaseoutStream);
		}

		//delete temp file DB
		try{
			tempDataBase.delete();
		} catch(Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "File copyed..");
	}	
	
	/**
	 * Copies each metadata key/value row with a non-null value into shared preferences or
	 * Globalvariables. check_season is set to false first, so a file without that key clears an
	 * earlier true, but only when at least one row is found. apply writes the whole batch
	 * asynchronously at the end.
	 */
	public synchronized void getMetadataInfo(Context context){				
		Cursor cursor;

		SQLiteDatabase sqldb = getMyDataBase();
		
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		final String SQL_STATEMENT = "SELECT * FROM metadata WHERE value NOT null";
		
		try {

			sqldb.beginTransaction();

				cursor = sqldb.rawQuery(SQL_STATEMENT, null);

				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					preferences = SharedPreferencesHelper.getInstance(context).getSP();

					editor = preferences.edit();

					editor.putBoolean("check_season",false);

					do {
                        // Keys not listed here are ignored; season_mode is saved under a different
                        // preference name, db_seasonMode.
                        switch (cursor.getString(cursor.getColumnIndex("key"))){
                            case "minVersion_android": editor.putString("minVersion_android",cursor.getString(cursor.getColumnIndex("value")));break;
                            case "currentVersion_android": editor.putString("currentVersion_android",cursor.getString(cursor.getColumnIndex("value")));break;
                            case "linkGooglePlay": editor.putString("linkGooglePlay", cursor.getString(cursor.getColumnIndex("value")));Log.i(TAG, "linkGooglePlay : "+cursor.getString(cursor.getColumnIndex("value")));break;
                            case "check_season": editor.putBoolean("check_season", Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("value"))));break;
                            case "season_mode": editor.putString("db_seasonMode", cursor.getString(cursor.getColumnIndex("value")));break;
                            case "usageConditionsSkitudeURL": editor.putString("usageConditionsSkitudeURL", cursor.getString(cursor.getColumnIndex("value")));break;
                            // The id always goes to Globalvariables, but the prompt flag is set
                            // only when the device is online, a username is stored and the stored
                            // accepted id differs. Example: stored id 3 and database value 4 set
                            // the flag; stored 4 leaves it unchanged.
                            case "usageConditionsSkitudeId":
                                Log.i(TAG, "usageConditionsSkitudeId : "+cursor.getString(cursor.getColumnIndex("value")));

                                Globalvariables.setSkitudeUsageConditionsId(cursor.getString(cursor.getColumnIndex("value")));
                                if(Utils.isInternetActive(context)) {
                                    if (!preferences.getString("username", "").isEmpty() && !cursor.getString(cursor.getColumnIndex("value")).equals(preferences.getString("usageConditionsSkitudeId", ""))) {
                                        Globalvariables.setMustShowSkitudeUsageConditions(true);
                                    }
                                }
                            break;
                            case "usageConditionsAppURL": editor.putString("usageConditionsAppURL", cursor.getString(cursor.getColumnIndex("value")));break;
                            // Unlike the key above, no stored username is needed; the id is handed
                            // to Globalvariables only when the device is online and the id differs
                            // from the stored one.
                            case "usageConditionsAppId":
                                if(Utils.isInternetActive(context)) {
                                    if (!cursor.getString(cursor.getColumnIndex("value")).equals(preferences.getString("usageConditionsAppId", ""))) {
                                        Globalvariables.setMustShowAppUsageConditions(true);
                                        Globalvariables.setAppUsageConditionsId(cursor.getString(cursor.getColumnIndex("value")));
                                    }
                                }
                                break;
                            case "resorts_db_version": editor.putString("resorts_db_version",cursor.getString(cursor.getColumnIndex("value")));break;
                            case "id_google_analytics": editor.putString("id_google_analytics",cursor.getString(cursor.getColumnIndex("value")));break;
                            case "id_push_android": editor.putString("id_push_android",cursor.getString(cursor.getColumnIndex("value")));break;
                            case "name_resort_support": editor.putString("name_resort_support",cursor.getString(cursor.getColumnIndex("value")));break;
                            case "email_resort_support": editor.putString("email_resort_support",cursor.getString(cursor.getColumnIndex("value")));break;
                            case "phone_resort_support": editor.putString("phone_resort_support",cursor.getString(cursor.getColumnIndex("value")));break;
                            case "url_recover_password": editor.putString("url_recover_password",cursor.getString(cursor.getColumnIndex("value")));break;
                            case "id_certificados": editor.putString("id_certificados",cursor.getString(cursor.getColumnIndex("value")));break;
                            case "admob_key_android": editor.putString("admob_key_android",cursor.getString(cursor.getColumnIndex("value")));break;
                            // Goes to Globalvariables rather than to preferences;
                            // Boolean.parseBoolean gives true for "true" in any letter case and
                            // false for anything else.
                            case "show_virtual_races": Globalvariables.setHasVirtualRaces(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("value"))));break;
                            case "id_facebook_events": editor.putString("id_facebook_events",cursor.getString(cursor.getColumnIndex("value")));break;
                            case "url_scheme": editor.putString("url_scheme",(cursor.getString(cursor.getColumnIndex("value"))));break;
						}

					}while (cursor.moveToNext());

					// Reached only when rows exist, so an empty result leaves preferences
					// untouched.
					editor.apply();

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
	}

	/**
	 * Reads the non-null app_flags rows for the language from Utils.getLang and passes the known
	 * keys to Globalvariables. Both booking_link and uci_mbwc go to setBookingLink, so when both
	 * rows exist the later one in cursor order wins. The editor is opened and applied, but no case
	 * writes to it.
	 */
	public synchronized void getAppFlags(Context context) {
		Cursor cursor;

		SQLiteDatabase sqldb = getMyDataBase();

		final String SQL_STATEMENT = "SELECT * FROM app_flags WHERE value NOT null AND language = '"+ Utils.getLang(context)+"'";

		try {
			sqldb.beginTransaction();

			cursor = sqldb.rawQuery(SQL_STATEMENT, null);

			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(context).getSP().edit();

				do {
					switch (cursor.getString(cursor.getColumnIndex("key"))){
						case "spotify-playlist": Globalvariables.setSpotifyPlaylist(cursor.getString(cursor.getColumnIndex("value")));break;
						case "booking_link": Globalvariables.setBookingLink(cursor.getString(cursor.getColumnIndex("value")));break;
						case "uci_mbwc": Globalvariables.setBookingLink(cursor.getString(cursor.getColumnIndex("value")));break;
					}

				}while (cursor.moveToNext());

				editor.apply();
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
	}


	/**
	 * Returns the value of the first uci_mbwc row in app_flags for any language, or "" when no row
	 * exists; a NULL value comes back as null.
	 */
	public synchronized String getUCI_MBWC_Url() {
		Cursor cursor;

		SQLiteDatabase sqldb = getMyDataBase();

		final String SQL_STATEMENT = "SELECT value FROM app_flags WHERE key = 'uci_mbwc'";

		String finalUrl = "";

		try {
			sqldb.beginTransaction();

			cursor = sqldb.rawQuery(SQL_STATEMENT, null);

			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				finalUrl = cursor.getString(cursor.getColumnIndex("value"));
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
		return finalUrl;
	}



	/**
	 * Builds its SQL through QueryHelper.getChallengeDataQuery and maps only the first row to a
	 * ChallengeItem; null means no match or a failure.
	 */
	public synchronized ChallengeItem getPushChallenge(int challengeId, String lang){

		ChallengeItem challengeItem = null;

		Cursor cursor;
		SQLiteDatabase sqldb = getMyDataBase();

		final String SQL_STATEMENT = QueryHelper.getChallengeDataQuery(lang, challengeId);
		try {
			sqldb.beginTransaction();

			cursor = sqldb.rawQuery(SQL_STATEMENT, null);

			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				int id = cursor.getInt(cursor.getColumnIndex("id"));
				int idResort = cursor.getInt(cursor.getColumnIndex("id_resort"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String startdate = cursor.getString(cursor.getColumnIndex("startdate"));
				String enddate = cursor.getString(cursor.getColumnIndex("enddate"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				String photo = cursor.getString(cursor.getColumnIndex("photo"));
				String thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String shortdescription = cursor.getString(cursor.getColumnIndex("shortdescription"));
				String sponsor = cursor.getString(cursor.getColumnIndex("sponsor"));
				String prize = cursor.getString(cursor.getColumnIndex("prize"));
				String place = cursor.getString(cursor.getColumnIndex("place"));
				String description = cursor.getString(cursor.getColumnIndex("description"));
				String participants = cursor.getString(cursor.getColumnIndex("participants"));
				String language = cursor.getString(cursor.getColumnIndex("language"));
				int publish_result = cursor.getInt(cursor.getColumnIndex("publish_result"));
				boolean haveRankings = false;
				// publish_result 1 marks published rankings; any other value counts as no
				// rankings, including NULL, which getInt reads as 0.
				if(publish_result == 1){
					haveRankings = true;
				}

				challengeItem = new ChallengeItem(id, idResort, title, startdate, enddate, type, photo, thumbnail, status, shortdescription, sponsor, prize, place, description, participants, language, haveRankings);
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
		return challengeItem;
	}

	/**
	 * Builds polygon geofences from the message_areas rows of type messagearea, then fills their
	 * vertices from message_areas_node. Returns an empty list when app.db or message_areas is
	 * missing. After an exception it returns whatever areas were built so far, possibly without
	 * vertices.
	 */
	public synchronized ArrayList<PoligonGeofence> getGeofenceList(Context context){
		ArrayList<PoligonGeofence> geofence_array = new ArrayList<>();

		if(checkDataBase() == true) {

            if (existTableInAppData("message_areas")== true){

    			Cursor cursor;
    			SQLiteDatabase sqldb = getMyDataBase();

				String SQL_STATEMENT = "SELECT * from message_areas WHERE type = 'messagearea'";
				// Comma-separated area ids used as the IN list for the node query; for example,
				// ids 5 and 7 give "5,7".
				String ids_list = "";
    			try {
    				if(sqldb != null) {
						sqldb.beginTransaction();

						PoligonGeofence mTmp_geofence;

						cursor = sqldb.rawQuery(SQL_STATEMENT, null);

						Log.i("Geofencing", "cursor lenght: " + cursor.getCount());

						if (geofence_array.isEmpty() && cursor.getCount() > 0) {

							String language = Utils.getLang(context);

							geofence_array.clear();

							// The cursor starts before the first row, so moveToNext visits every
							// row, including the first.
							while (cursor.moveToNext()) {

								mTmp_geofence = new PoligonGeofence();

								if (cursor.isFirst()){
								 ids_list = cursor.getString(cursor.getColumnIndex("id"));
								} else {
								 ids_list = ids_list +","+cursor.getString(cursor.getColumnIndex("id"));
								}

								// Each text column below is copied with null replaced by "", so
								// callers get empty strings instead of nulls.
								mTmp_geofence.setmId(cursor.getInt(cursor.getColumnIndex("id")));
								if (cursor.getString(cursor.getColumnIndex("resort_id")) != null) {
									mTmp_geofence.setResortId((cursor.getString(cursor.getColumnIndex("resort_id"))));
								}else{
									mTmp_geofence.setResortId("");
								}
								if (cursor.getString(cursor.getColumnIndex("message_group")) != null) {
									mTmp_geofence.setMessage_group((cursor.getString(cursor.getColumnIndex("message_group"))));
								}else{
									mTmp_geofence.setMessage_group("");
								}
								if (cursor.getString(cursor.getColumnIndex("type")) != null) {
									mTmp_geofence.setType((cursor.getString(cursor.getColumnIndex("type"))));
								}else{
									mTmp_geofence.setType("");
								}
								if (cursor.getString(cursor.getColumnIndex("subtype")) != null) {
									mTmp_geofence.setSubtype((cursor.getString(cursor.getColumnIndex("subtype"))));
								}else{
									mTmp_geofence.setSubtype("");
								}
								if (cursor.getString(cursor.getColumnIndex("timestamp")) != null) {
									mTmp_geofence.setTimestamp((cursor.getString(cursor.getColumnIndex("timestamp"))));
								}else{
									mTmp_geofence.setTimestamp("");
								}
								if (cursor.getString(cursor.getColumnIndex("freq")) != null) {
									mTmp_geofence.setFreq((cursor.getString(cursor.getColumnIndex("freq"))));
								}else{
									mTmp_geofence.setFreq("");
								}
								if (cursor.getString(cursor.getColumnIndex("week_days")) != null) {
									mTmp_geofence.setDaysOfWeek((cursor.getString(cursor.getColumnIndex("week_days"))));
								}else{
									mTmp_geofence.setDaysOfWeek("");
								}
								if (cursor.getString(cursor.getColumnIndex("publishstart")) != null) {
									mTmp_geofence.setStartDay((cursor.getString(cursor.getColumnIndex("publishstart"))));
								}else{
									mTmp_geofence.setStartDay("");
								}
								if (cursor.getString(cursor.getColumnIndex("publishend")) != null) {
									mTmp_geofence.setEndDay((cursor.getString(cursor.getColumnIndex("publishend"))));
								}else{
									mTmp_geofence.setEndDay("");
								}
								if (cursor.getString(cursor.getColumnIndex("publishtimestart")) != null) {
									mTmp_geofence.setPublishtimestart((cursor.getString(cursor.getColumnIndex("publishtimestart"))));
								}else{
									mTmp_geofence.setPublishtimestart("");
								}
								if (cursor.getString(cursor.getColumnIndex("publishtimeend")) != null) {
									mTmp_geofence.setPublishtimeend((cursor.getString(cursor.getColumnIndex("publishtimeend"))));
								}else{
									mTmp_geofence.setPublishtimeend("");
								}
								if (cursor.getString(cursor.getColumnIndex("timezone")) != null) {
									mTmp_geofence.setTimeZone((cursor.getString(cursor.getColumnIndex("timezone"))));
								}else{
									mTmp_geofence.setTimeZone("");
								}

								// description holds a JSON object keyed by language code; the
								// value for the current language is used, and invalid JSON, a null
								// column or a missing language all give "".
								try{
									JSONObject jObj = new JSONObject(cursor.getString(cursor.getColumnIndex("description")));
									try {
										mTmp_geofence.setDescription(jObj.getString(language));
									} catch (JSONException e) {
										mTmp_geofence.setDescription("");
										e.printStackTrace();
									}
								}catch (JSONException | NullPointerException e) {
									mTmp_geofence.setDescription("");
									e.printStackTrace();
								}
								geofence_array.add(mTmp_geofence);
							}

							// Only the first area is checked; if it already carries vertices, the
							// node query is skipped for every area.
							if (geofence_array.isEmpty() || geofence_array.get(0).getmLatLngArray()==null || geofence_array.get(0).getmLatLngArray().isEmpty()) {

								if (existTableInAppData("message_areas_node") == true) {

									// The id list is spliced into the IN clause; ordering by
									// area_id and then nodeOrder keeps each polygon's vertices
									// together and in sequence.
									String SQL_STATMENT2 = "SELECT * from message_areas_node where area_id IN ("+ids_list+") ORDER BY area_id,nodeOrder";
									Log.i("Geofencing", "areaIds: " + ids_list);
									Cursor cursorNodes = sqldb.rawQuery(SQL_STATMENT2, null);

									Log.i("Geofencing", "cursorNodes.getCount(): " + cursorNodes.getCount());

									if (cursorNodes.getCount() > 0) {

										double lat;
										double lon;
										int lastAreaId = 0;
										int areaId;

										ArrayList<LatLng> mTmp_latLgnArray = new ArrayList<>();

										// Nodes are ordered by area, so each area's polygon is assigned when the area id changes
										while (cursorNodes.moveToNext()) {

											lat = cursorNodes.getDouble(cursorNodes.getColumnIndex("lat"));
											lon = cursorNodes.getDouble(cursorNodes.getColumnIndex("lon"));
											areaId = cursorNodes.getInt(cursorNodes.getColumnIndex("area_id"));

											// Trace with nodes (5,a),(5,b),(7,c),(7,d): the first
											// row sets lastAreaId to 5 and the list grows to
											// [a,b]; at c the id changes, so [a,b] goes to area 5
											// and a new list starts as [c]; at the last row d is
											// added and [c,d] goes to area 7, while the final add
											// after the branch lands in a list that is discarded.
											if (cursorNodes.isFirst()) {
												lastAreaId = areaId;
											}

											// The last row is added before assigning because no
											// later row will reach the id-change branch that would
											// flush this final polygon.
											if (cursorNodes.isLast()) {
												mTmp_latLgnArray.add(new LatLng(lat, lon));
												boolean added = false;
												// Linear search by id that stops at the first
												// matching area; vertices of an area id not in the
												// list are dropped.
												for (int i = 0; i < geofence_array.size() && !added; i++) {
													PoligonGeofence tmp_poli = geofence_array.get(i);
													if (tmp_poli.getmId() == lastAreaId) {
														tmp_poli.setmLatLngArray(mTmp_latLgnArray);
														added = true;
													}
												}
												lastAreaId = areaId;
												mTmp_latLgnArray = new ArrayList<>();
											} else if (lastAreaId != areaId) {
												boolean added = false;
												for (int i = 0; i < geofence_array.size() && !added; i++) {
													PoligonGeofence tmp_poli = geofence_array.get(i);
													if (tmp_poli.getmId() == lastAreaId) {
														tmp_poli.setmLatLngArray(mTmp_latLgnArray);
														added = true;
													}
												}
												lastAreaId = areaId;
												mTmp_latLgnArray = new ArrayList<>();
											}
											mTmp_latLgnArray.add(new LatLng(lat, lon));
										}
									}
									cursorNodes.close();
								}
							}
						}
						cursor.close();

						sqldb.setTransactionSuccessful();

					}
    			} catch (Exception e) {
    				e.printStackTrace();	    	
    			} finally {
					// An IllegalStateException from ending the transaction is printed rather than
					// thrown, so the list is still returned.
					try{
						if (sqldb != null && sqldb.inTransaction()) {
							sqldb.endTransaction();
						}
					}catch (IllegalStateException e){
						e.printStackTrace();
					}
    			}
    		}
    	
    	}		
		return geofence_array;
	}

	/**
	 * Finds one challenge in the current language whose start_qr_code equals the scanned text.
	 * sqlEscapeString wraps the text in quotes and doubles inner quotes, so ab'c becomes 'ab''c'
	 * before it is spliced into the SQL. Unlike getPushChallenge, it also sets activity and the
	 * start QR code on the item.
	 */
	public synchronized ChallengeItem getQrChallengeItemFromDB(String resultScan, Context context){
		Cursor cursor;
		SQLiteDatabase sqldb = getMyDataBase();
		ChallengeItem challengeItem = null;
		final String data = DatabaseUtils.sqlEscapeString(resultScan);
		final String SQL_STATEMENT = "SELECT * FROM skitude_challenges WHERE language = '"+Utils.getLang(context)+"' AND start_qr_code = "+ data +" LIMIT 1";

		try {
			sqldb.beginTransaction();
			cursor = sqldb.rawQuery(SQL_STATEMENT, null);

			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				int id = cursor.getInt(cursor.getColumnIndex("id"));
				int idResort = cursor.getInt(cursor.getColumnIndex("id_resort"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String startdate = cursor.getString(cursor.getColumnIndex("startdate"));
				String enddate = cursor.getString(cursor.getColumnIndex("enddate"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				String photo = cursor.getString(cursor.getColumnIndex("photo"));
				String thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String shortdescription = cursor.getString(cursor.getColumnIndex("shortdescription"));
				String sponsor = cursor.getString(cursor.getColumnIndex("sponsor"));
				String prize = cursor.getString(cursor.getColumnIndex("prize"));
				String urlRedirect = cursor.getString(cursor.getColumnIndex("url_redirect"));
				String place = cursor.getString(cursor.getColumnIndex("place"));
				String description = cursor.getString(cursor.getColumnIndex("description"));
				String participants = cursor.getString(cursor.getColumnIndex("participants"));
				String language = cursor.getString(cursor.getColumnIndex("language"));
				String start_qr_code = cursor.getString(cursor.getColumnIndex("start_qr_code"));
				int publish_result = cursor.getInt(cursor.getColumnIndex("publish_result"));
				boolean haveRankings = false;
				if(publish_result == 1){
					haveRankings = true;
				}

				String activity = "";

				// A NULL activity becomes "" before it is set on the item.
				if(cursor.getString(cursor.getColumnIndex("activity")) != null){
					activity = cursor.getString(cursor.getColumnIndex("activity"));
				}

				challengeItem = new ChallengeItem(id, idResort, title, startdate, enddate, type, photo, thumbnail, status, shortdescription, sponsor, prize, place, description, participants, language, haveRankings);
				challengeItem.setActivity(activity);
				challengeItem.setStartQrCode(start_qr_code);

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
		return challengeItem;
	}

	/**
	 * Returns banners whose reference and language match the arguments under SQL LIKE, which
	 * ignores case for ASCII letters and treats % and _ in the arguments as wildcards. An empty
	 * list means no match or an error.
	 */
	public ArrayList<BannerItem> getBanners(final String lang, final String bannerReference) {
		ArrayList<BannerItem> bannerArray = new ArrayList<>();

		Cursor cursor;

		SQLiteDatabase sqldb = getMyDataBase();

		final String SQL_STATEMENT = "SELECT * FROM banners WHERE reference LIKE ? AND language LIKE ?";

		try {
			sqldb.beginTransaction();

			cursor = sqldb.rawQuery(SQL_STATEMENT, new String[]{bannerReference, lang});

			// Si hay Banners los incluimos en el Array
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				do {
					String image = cursor.getString(cursor.getColumnIndex("image"));
					String url = cursor.getString(cursor.getColumnIndex("url"));
					// Only the exact text "1" counts as true; NULL or any other value gives false.
					boolean showInApp = "1".equals(cursor.getString(cursor.getColumnIndex("show_in_app")));
					BannerItem bannerItem = new BannerItem(image, url, showInApp);
					bannerArray.add(bannerItem);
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
		return bannerArray;
	}

	/**
	 * Runs the caller's SQL as given and maps every row to a ChallengeItem. The result must
	 * contain the required columns read below; otherwise the exception ends the loop and the items
	 * already added are returned.
	 */
	public ArrayList<ChallengeItem> getChallengesFromDB(final String SQL_STATEMENT){
		ArrayList<ChallengeItem> challengesList = new ArrayList<>();
		Cursor cursor;
		SQLiteDatabase sqldb = getMyDataBase();
		try {
			sqldb.beginTransaction();
			cursor = sqldb.rawQuery(SQL_STATEMENT, null);
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				do {
					int id = cursor.getInt(cursor.getColumnIndex("id"));
					int idResort = cursor.getInt(cursor.getColumnIndex("id_resort"));
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String startdate = cursor.getString(cursor.getColumnIndex("startdate"));
					String enddate = cursor.getString(cursor.getColumnIndex("enddate"));
					String type = cursor.getString(cursor.getColumnIndex("type"));
					String photo = cursor.getString(cursor.getColumnIndex("photo"));
					String thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
					String status = cursor.getString(cursor.getColumnIndex("status"));
					String shortdescription = cursor.getString(cursor.getColumnIndex("shortdescription"));
					String sponsor = cursor.getString(cursor.getColumnIndex("sponsor"));
					String prize = cursor.getString(cursor.getColumnIndex("prize"));
					String place = cursor.getString(cursor.getColumnIndex("place"));
					String description = cursor.getString(cursor.getColumnIndex("description"));
					String participants = cursor.getString(cursor.getColumnIndex("participants"));
					String language = cursor.getString(cursor.getColumnIndex("language"));
					String activity = "";
					boolean sponsored = false;
					String sponsorLink = "";
					if(cursor.getString(cursor.getColumnIndex("activity")) != null){
						activity = cursor.getString(cursor.getColumnIndex("activity"));
					}
					// sponsored and sponsor_link are optional; if the result lacks them, the read
					// throws IllegalStateException and the defaults false and "" remain, though
					// sponsored keeps its value when only sponsor_link is missing.
					try{
						if("1".equals(cursor.getString(cursor.getColumnIndex("sponsored")))){
							sponsored = true;
						}
						sponsorLink = cursor.getString(cursor.getColumnIndex("sponsor_link"));
					} catch (IllegalStateException ignored){

					}
					// publish_result 1 means rankings are published; NULL reads as 0 and counts as
					// none.
					int publish_result = cursor.getInt(cursor.getColumnIndex("publish_result"));
					boolean haveRankings = false;
					if(publish_result == 1){
						haveRankings = true;
					}

					ChallengeItem ch = new ChallengeItem(id, idResort, title, startdate, enddate, type, photo, thumbnail, status, shortdescription, sponsor, prize, place, description, participants, language, haveRankings);
                    ch.setActivity(activity);
                    ch.setSponsored(sponsored);
					ch.setSponsorLink(sponsorLink);
					challengesList.add(ch);
					Log.i("tram", "Item added: " + ch.getTitle());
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

		return challengesList;
	}

    /**
     * Read without the instance lock, so it returns at once even while unzipDB holds that lock; it
     * is true only from the start to the end of a download attempt.
     */
    public boolean isDownloading() {
        return isDownloading;
    }

}
