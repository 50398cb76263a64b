/*
 * Manages one SQLite database file per resort, named after the current resort id. A single shared
 * instance opens the file. unzipDB replaces it with a zip downloaded over HTTP, and the remaining
 * methods read its tables into app objects or into static Globalvariables settings. No tables are
 * ever created locally, so every reader depends on the tables and columns the downloaded file
 * supplies, and several check first with existTableInRTDATA or getColumnIndex. Every reader gets
 * its connection through getMyDataBase, which reopens it lazily after unzipDB has closed it to
 * swap the file. Many readers wrap their queries in a transaction ended in finally; most print and
 * swallow errors, but a few let them reach the caller.
 */
package com.syrivan.skitudelibrary.Databases;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Media.MediaItem;
import com.syrivan.skitudelibrary.Meteo.MeteoItem;
import com.syrivan.skitudelibrary.POIs.ItemPOI;
import com.syrivan.skitudelibrary.Promos.PromosItem;
import com.syrivan.skitudelibrary.ResortsConditions.ResortConditionsItem;
import com.syrivan.skitudelibrary.SkitudeApplication;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * SQLiteOpenHelper is used for the getReadableDatabase fallback in openDataBase; the normal path
 * opens the file directly with SQLiteDatabase.openDatabase. The class also declares itself a
 * DatabaseErrorHandler, whose onCorruption is empty.
 */
public class DataBaseHelperSkitudeRTDATA extends SQLiteOpenHelper implements DatabaseErrorHandler {

	/**
	 * Shared instance returned by getInstance. unzipDB sets it to null after replacing the file,
	 * so the next getInstance builds a fresh helper that reads the resort id again.
	 */
	private static DataBaseHelperSkitudeRTDATA RTDATAInstance;
	/**
	 * Connection used by every reader. It is null until opened, and unzipDB sets it back to null
	 * before the file under it is replaced, which makes getMyDataBase reopen it on the next call.
	 */
	private SQLiteDatabase myDataBase;
	/**
	 * Directory of the database file, ending in a slash and set in the constructor; unzipDB writes
	 * zip entries and the temp file relative to it.
	 */
	private String DB_PATH = "";
	private String TAG = "RTDATA";
	/**
	 * Volatile because isDownlading reads it without taking the monitor that unzipDB holds for the
	 * whole download, so other threads still see each change promptly.
	 */
	private volatile boolean isDownlading = false;

	// Metodo Singleton
	public static synchronized DataBaseHelperSkitudeRTDATA getInstance( Context context ) {

		// The constructor reads the resort id once, so the first call fixes the file name and
		// directory. Later calls, even with another context or resort id, get the same instance
		// until unzipDB clears it.
		if ( RTDATAInstance == null ) {
			RTDATAInstance = new DataBaseHelperSkitudeRTDATA( context );
		}
		return RTDATAInstance;
	}

	// Obre la base de dades si encara no esta oberta
	public synchronized SQLiteDatabase getMyDataBase() {

		// Reopens lazily when myDataBase is null, which happens after unzipDB has closed the
		// connection to replace the file. Being synchronized, the reopen cannot interleave with
		// unzipDB or the other synchronized readers.
		SQLiteDatabase database;

		if ( myDataBase != null ) {

			database = myDataBase;

		}
		else {

			openDataBase();

			database = myDataBase;
		}

		return database;
	}

	public synchronized boolean existTableInRTDATA( String taula ) {

		boolean db = false;
		// The name is bound as a parameter, so any string is matched literally against
		// sqlite_master. Any matching row means the table exists, and errors are printed and
		// reported as false.
		String SQL_STATEMENT = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        SQLiteDatabase myDataBase = getMyDataBase();

		try {

			Cursor myCursorExistent = myDataBase.rawQuery( SQL_STATEMENT, new String[] { String.valueOf( taula ) } );

			try {

				int count = myCursorExistent.getCount();
				if ( count > 0 ) {
					db = true;
				}

			}
			finally {
				try {
					if ( myCursorExistent != null && ! myCursorExistent.isClosed() )
						myCursorExistent.close();
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}
			}

		}
		catch ( Exception e ) {
			e.printStackTrace();
		}

		return db;
	}

	public synchronized boolean existDataInTable( String taula ) {

		SQLiteDatabase sqlDB = getMyDataBase();
		// The table name is concatenated because SQLite cannot bind identifiers, so it must be a
		// valid table name. A missing table makes rawQuery throw, and with no catch that exception
		// reaches the caller; one or more rows yields true.
		Cursor cursor = sqlDB.rawQuery( "SELECT * FROM " + taula, null );
		if ( cursor != null ) {
			if ( cursor.getCount() > 0 ) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	public synchronized boolean existColumnInTable( String inTable, String columnToCheck ) {

		// Returns true only when the column name appears in the result set of an empty LIMIT 0
		// select. A missing table makes rawQuery throw, which is caught and reported as false.
		boolean exists = false;
        SQLiteDatabase sqlDB = getMyDataBase();
		Cursor mCursor = null;

		try {

			// Query no rows, only the columns
			mCursor = sqlDB.rawQuery( "SELECT * FROM " + inTable + " LIMIT 0", null );

			// getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
			if ( mCursor.getColumnIndex( columnToCheck ) != -1 ) {
				exists = true;
				mCursor.close();
			}
			else {
				mCursor.close();
			}
		}
		catch ( Exception Exp ) {
			// Something went wrong. Missing the database? The table?
			if ( mCursor != null ) {
				mCursor.close();
			}
		}
		finally {
			if ( mCursor != null ) {
				mCursor.close();
			}
		}

		return exists;
	}

	public synchronized void openDataBase() {

		Log.i( TAG, "openDataBase" );
		try {

			// Opens the file directly rather than through the helper, creating an empty database
			// when the file is absent. NO_LOCALIZED_COLLATORS skips the android_metadata locale
			// setup, so a downloaded file without that table opens as it is.
			myDataBase = SQLiteDatabase.openDatabase( DB_PATH + "RTDATA_" + Globalvariables.getIdResort() + ".db", null,
					SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS );

		}
		catch ( SQLException sqle ) {
			sqle.printStackTrace();
			// On failure this falls back to the helper's own connection for the same file name.
			// onCreate does nothing, so a database created this way has no tables until a download
			// replaces it.
			myDataBase = this.getReadableDatabase();
		}

	}

	public DataBaseHelperSkitudeRTDATA( Context context ) {

		// Version 1 is passed with no migration code, so onUpgrade only logs. Because the path is
		// set and openDataBase is called here, constructing the helper creates or opens
		// RTDATA_<resort id>.db at once.
		super( context, "RTDATA_" + Globalvariables.getIdResort() + ".db", null, 1 );
		// getParent plus a slash gives the database directory; for example, a path ending in
		// databases/RTDATA_12.db yields a value ending in databases/.
		this.DB_PATH = ( context.getDatabasePath( "RTDATA_" + Globalvariables.getIdResort() + ".db" ) ).getParent() + "/";
		this.openDataBase();

	}

	/**
	 * Nothing is created here; the tables and data come only from the file that unzipDB downloads.
	 */
	@Override
	public void onCreate( SQLiteDatabase sqDatabase ) {
	}

	/**
	 * Only logs; with the version fixed at 1, no upgrade work is done.
	 */
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		Log.i( TAG, "onUpgrade!!! Oldverion: " + oldVersion + " newversion: " + newVersion );
	}

	// Descomprimir a dispositivo
	public synchronized void unzipDB( Context c ) {

		// Downloads the zip for the current resort id and extracts each entry into DB_PATH,
		// holding this instance's monitor throughout so synchronized readers wait for the swap.
		// The context argument is not used. Any exception ends the extraction, clears isDownlading
		// and closes the open streams, and entries already written stay on disk.
		ZipInputStream zin = null;
		BufferedOutputStream openFileStream = null;
		try {

			isDownlading = true;
			String mirror = "https://datacdn.resortdata.example/rtdata/db/RTDATA_";
			String finalUrl = mirror + Globalvariables.getIdResort() + ".db" + ".zip";

			URL url = new URL( finalUrl );
			URLConnection urlConnection = url.openConnection();
			// fileSize is only logged. The progress maximum is a fixed 1000, while
			// getContentLength returns -1 when the server sends no length.
			int fileSize = urlConnection.getContentLength();
			Globalvariables.setProgressBarMax( 1000 );

			Log.i( "RTDATA", "urlConnection.getContentLength():" + fileSize );

			zin = new ZipInputStream( urlConnection.getInputStream() );
			ZipEntry ze = zin.getNextEntry();

			while ( ze != null ) {

				Log.i( "RTDATA", "Extracting: " + ze.getName() + "..." );

				// The target directory is created for every entry; mkdirs simply returns false
				// when it already exists.
				File newDir = new File( DB_PATH );
				newDir.mkdirs();

				String filename;
				filename = DB_PATH + ze.getName();

				File file = new File( filename );

				// Rejects entry names that resolve outside DB_PATH, such as ../other.db. The
				// IOException goes to the outer catch and stops the whole extraction.
				if ( ! isInsideFolder( newDir, file ) ) {
					throw new IOException( "Zip entry outside the target folder: " + ze.getName() );
				}

				// An existing target is not written in place. The entry is first read completely
				// into a "temp" file, which then replaces the target once the open database is closed.
				if ( file.exists() ) {

					Log.i( "RTDATA", "The Entry already exits!" );

					// The same temp name is reused for every existing entry, so each one is moved
					// into place before the next entry is read.
					File tempfile = new File( DB_PATH + "temp" );

					Log.i( "RTDATA", "The Entry is a file.." );
					FileOutputStream fout = new FileOutputStream( tempfile.getPath() );
					BufferedOutputStream bufout = new BufferedOutputStream( fout, 2048 );
					openFileStream = bufout;
					byte[] dataByte = new byte[ 2048 ];
					int readCount = 0;
					long kblength = 0;

					long startTime = System.currentTimeMillis();
					// kblength counts bytes here. zin.read returns -1 at the end of the current
					// entry, not of the whole zip.
					while ( ( readCount = zin.read( dataByte, 0, 2048 ) ) != -1 ) {
						bufout.write( dataByte, 0, readCount );
						kblength = kblength + readCount;
					}
					long timeTaken = System.currentTimeMillis() - startTime;
					// Speed in KB per second, from whole kilobytes over elapsed seconds: 3,145,728
					// bytes read in 2,000 ms gives 3072 / 2.0 = 1536, above 60, so quality is
					// GOOD. With 0 ms elapsed, the division gives infinity (GOOD), or NaN (BAD)
					// for an entry under 1 KB, because NaN compares false.
					kblength = kblength / 1024;
					double totalSeconds = timeTaken / 1000.0;
					float velocitat = ( float ) ( ( kblength ) / ( totalSeconds ) );
					Log.i( "DATABASETEST", "Velocitat de descarrega RTDATA:" + velocitat + "Kbps" );
					if ( velocitat > 60 ) {
						Globalvariables.setConnectionQuality( Globalvariables.ConnectionQuality.GOOD );
					}
					else {
						Globalvariables.setConnectionQuality( Globalvariables.ConnectionQuality.BAD );
					}

					bufout.flush();
					bufout.close();

					// The open connection must be closed and cleared before the file under it is
					// replaced; getMyDataBase or the reopen at the end then opens the new file.
					if ( myDataBase != null ) {
						myDataBase.close();
						myDataBase = null;
					}
					// If renaming the temp file over the target fails, copy overwrites the target
					// with the temp file's bytes and then deletes the temp file.
					if ( ! tempfile.renameTo( file ) ) {
						copy( file, tempfile );
					}

				}
				else {

					// A directory entry only creates the directory. A file entry with no existing
					// target is streamed straight to its final path, because nothing needs
					// replacing.
					if ( ze.isDirectory() ) {
						Log.i( "RTDATA", "The Entry is a directory.." );
						File fmd = new File( filename );
						fmd.mkdirs();
					}
					else {

						Log.i( "RTDATA", "The Entry is a file.." );
						FileOutputStream fout = new FileOutputStream( filename );
						BufferedOutputStream bufout = new BufferedOutputStream( fout, 2048 );
						openFileStream = bufout;
						byte[] dataByte = new byte[ 2048 ];
						int readCount = 0;
						long kblength = 0;

						long startTime = System.currentTimeMillis();
						while ( ( readCount = zin.read( dataByte, 0, 2048 ) ) != -1 ) {
							bufout.write( dataByte, 0, readCount );
							kblength = kblength + readCount;
						}
						long timeTaken = System.currentTimeMillis() - startTime;
						kblength = kblength / 1024;
						double totalSeconds = timeTaken / 1000.0;
						float velocitat = ( float ) ( ( kblength ) / ( totalSeconds ) );
						Log.i( "DATABASETEST", "Velocitat de descarrega RTDATA:" + velocitat + "Kbps" );
						// Each file entry overwrites the connection quality, so the last entry
						// measured decides the final value.
						if ( velocitat > 60 ) {
							Globalvariables.setConnectionQuality( Globalvariables.ConnectionQuality.GOOD );
						}
						else {
							Globalvariables.setConnectionQuality( Globalvariables.ConnectionQuality.BAD );
						}

						bufout.flush();
						bufout.close();
					}
				}

				zin.closeEntry();
				ze = zin.getNextEntry();
			}

			zin.close();
			isDownlading = false;
			// Clearing the singleton makes the next getInstance build a new helper that reads the
			// resort id again. This instance still reopens its own connection below for callers
			// that keep a reference to it.
			RTDATAInstance = null;
			// Closing here covers the case where no existing file was replaced, so the connection
			// stayed open through the extraction.
			if ( myDataBase != null ) {
				myDataBase.close();
			}
			openDataBase();
		}
		catch ( Exception e ) {
			// The connection may already be closed and null at this point; getMyDataBase reopens
			// it on the next read.
			isDownlading = false;
			e.printStackTrace();
			Utils.closeQuietly( openFileStream );
			Utils.closeQuietly( zin );
		}
	}

	private static boolean isInsideFolder( File folder, File file ) throws IOException {

		// Canonical paths resolve .. segments and symbolic links before comparing. The separator
		// suffix stops a sibling such as /x/databases2 from matching the folder /x/databases by
		// prefix alone.
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals( folderPath ) || filePath.startsWith( folderPath + File.separator );
	}

	@Override
	public void onCorruption( SQLiteDatabase arg0 ) {

	}

	// Metodo per compravar si existeix la BDD
	public boolean checkDataBaseExists( Context context ) {

		// Resolves the file name with the resort id current at call time, which may differ from
		// the id this instance was built with.
		File dbFile = context.getDatabasePath( "RTDATA_" + Globalvariables.getIdResort() + ".db" );
		return dbFile.exists();
	}

	// Copiatge dels donwloads a RTDATA
	public synchronized void copy( File dataBase, File tempDataBase ) throws IOException {

		// Overwrites dataBase with tempDataBase's content through a channel transfer, then deletes
		// tempDataBase without checking the delete result. Opening dataBase for output truncates
		// it first. If the transfer throws, the IOException reaches the caller after both streams
		// are closed.
		Log.i( TAG, "Start coping.." );
		@SuppressWarnings( "resource" )
		FileOutputStream dataBaseStream = new FileOutputStream( dataBase );
		FileInputStream tempDataBaseoutStream = new FileInputStream( tempDataBase );
		try {
			FileChannel inChannel = tempDataBaseoutStream.getChannel();
			FileChannel outChannel = dataBaseStream.getChannel();
			inChannel.transferTo( 0, inChannel.size(), outChannel );
			dataBaseStream.close();
			tempDataBaseoutStream.close();
		}
		finally {
			// On success the streams are already closed; these quiet closes matter when transferTo
			// throws.
			Utils.closeQuietly( dataBaseStream );
			Utils.closeQuietly( tempDataBaseoutStream );
		}
		try {
			tempDataBase.delete();
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		Log.i( TAG, "File copyed.." );
	}

	// Retorna si s'està actualitzant o no
	public boolean isDownlading() {

		// Not synchronized, so it returns at once even while unzipDB holds the monitor; the
		// volatile field makes the latest value visible.
		return isDownlading;
	}

	/**
	 * Copies key/value rows from the QueryHelper.getAppUrls query into static Globalvariables URL
	 * settings. Fourteen settings are cleared first, but only when the query returns rows; the
	 * others keep values from an earlier call when their key is missing. Several keys feed one
	 * setter, so when more than one is present the row read last wins. Unknown keys are ignored,
	 * and errors are printed and swallowed.
	 */
	public synchronized void getResortUrls( final Context context ) {

		SQLiteDatabase sqldb = getMyDataBase();

		try {
			sqldb.beginTransaction();
			Cursor resortDataCursor = sqldb.rawQuery( QueryHelper.getAppUrls(context), null );
			if ( resortDataCursor.getCount() > 0 ) {
				resortDataCursor.moveToFirst();
				// Reset the URLs before reading the new values
				Globalvariables.setShopUrl( "" );
				Globalvariables.setYoutubePlaylist( "" );
				Globalvariables.setWebUrl( "" );
				Globalvariables.setForfaitsUrl( "" );
				Globalvariables.setMapa3DUrl( "" );
				Globalvariables.setSenderismeFamiliar( "" );
				Globalvariables.setBilletsCremallera( "" );
				Globalvariables.setBateigSenderisme( "" );
				Globalvariables.setBookingLinkOthersSummer( "" );
				Globalvariables.setPackNonStop("");
				Globalvariables.setBikeparkUrl( "" );
				Globalvariables.setAgendaLink( "" );
				Globalvariables.setRoadsStateUrl( "" );
				Globalvariables.setGetForfaitsMultipleSummer("");

				do {
					// Switching on a null key throws a NullPointerException. The outer catch
					// swallows it, and the settings already read stay in place.
					switch ( resortDataCursor.getString( resortDataCursor.getColumnIndex( "key" ) ) ) {
						case "forfait_link":
							Globalvariables.setForfaitsUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "forfait_link_summer":
							Globalvariables.setForfaitsUrlSummer( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "cerrocastor_kia":
							Globalvariables.setCerrocastor_kia( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "reservation_link":
							Globalvariables.setReservationsUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "reservation_link_summer":
							Globalvariables.setReservationsUrlSummer( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "agenda_link":
							Globalvariables.setAgendaLink( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "events_link":
							Globalvariables.setEventsUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "events_link_summer":
							Globalvariables.setEventsUrlSummer( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "booking_link":
							Globalvariables.setShopUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "booking_link_summer":
							Globalvariables.setShopUrlSummer( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "booking_link_others_summer":
							Globalvariables.setBookingLinkOthersSummer( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "senderisme_familiar":
							Globalvariables.setSenderismeFamiliar( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "billets_cremallera_combinats":
							Globalvariables.setBilletsCremallera( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "vallenevado-pioneros":
							Globalvariables.setVallenevadoPioneros( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "bateig_senderisme":
							Globalvariables.setBateigSenderisme( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "pack_non_stop":
							Globalvariables.setPackNonStop( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "info_bikepark":
							Globalvariables.setBikeparkUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "web_link":
							Globalvariables.setWebUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "web_link_summer":
							Globalvariables.setWebSummerUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "description_link":
							Globalvariables.setDescriptionUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "description_link_summer":
							Globalvariables.setDescriptionUrlSummer( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "npyshopforfaitsmultiplesummer":
							Globalvariables.setGetForfaitsMultipleSummer(resortDataCursor.getString(resortDataCursor.getColumnIndex("value")));
							break;
						// All four keys set the same 3D map URL.
						case "mapa3d":
							//fall through
						case "mapa3d_grandvalira":
							//fall through
						case "mapa3d_campofelice":
							//fall through
						case "3dmap_link":
							Globalvariables.setMapa3DUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "3dmap_link_summer":
							Globalvariables.setMapa3DUrlSummer( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "youtube_grandvalira":
							Globalvariables.setYoutubePlaylist( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "web_grandvalira":
							Globalvariables.setWebUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "fanatics_grandvalira":
							Globalvariables.setFanaticsUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "fanatics_pdf_grandvalira":
							Globalvariables.setFanaticsPdfUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "events_grandvalira":
							Globalvariables.setEventsUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "sierranevada_youtube":
							Globalvariables.setYoutubePlaylist( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "sierranevada_tienda":
							Globalvariables.setShopUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "sierranevada_campeonato":
							Globalvariables.setWorldCupUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "slalom4motion_home":
							Globalvariables.setSlalomHomeUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "slalom4motion_access":
							Globalvariables.setSlalomAccesUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "valldenuria_horaris_cremallera":
							Globalvariables.setHorarisCremalleraUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						case "alto_campoo_estado_carreteras":
							Globalvariables.setRoadsStateUrl( resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ) ) );
							break;
						default:
							break;
					}

				}
				while ( resortDataCursor.moveToNext() );
			}

			resortDataCursor.close();
			// The transaction only wraps reads. Marking it successful lets finally commit, and a
			// caught exception ends it without commit, which changes nothing for a read.
			sqldb.setTransactionSuccessful();
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		finally {
			if ( sqldb.inTransaction() )
				sqldb.endTransaction();
		}
	}

	/**
	 * Reads the metadata rows and stores the last-update timestamp and three formatted update
	 * dates in Globalvariables. Date values are seconds since the epoch, multiplied by 1000 for
	 * java.sql.Date: 1700000000 becomes 1700000000000 ms before DateAndTimeHelper formats it with
	 * the application context. The timestamp key is stored as raw seconds parsed from its string;
	 * a non-numeric value throws NumberFormatException, which is caught with the rest.
	 */
	public synchronized void getResortMetadata(){

		SQLiteDatabase sqldb = getMyDataBase();

		try {
			sqldb.beginTransaction();
			Cursor resortDataCursor = sqldb.rawQuery( QueryHelper.getAppMetadata(), null );
			if ( resortDataCursor.getCount() > 0 ) {
				resortDataCursor.moveToFirst();

				do {
					switch ( resortDataCursor.getString( resortDataCursor.getColumnIndex( "key" ) ) ) {
						case "timestamp":
							Globalvariables.setLastRtdataUpdate(Long.valueOf(resortDataCursor.getString( resortDataCursor.getColumnIndex( "value" ))));
							break;
						case "snow_conditions_updated":
							Date date = new Date( resortDataCursor.getLong( resortDataCursor.getColumnIndex( "value" ) ) * 1000 );
							Globalvariables.setSnowConditionsUpdated(DateAndTimeHelper.getFormattedDate(date, 0, SkitudeApplication.getInstance() ));
                        	break;
						case "weather_updated":
							Date weatherData = new Date( resortDataCursor.getLong( resortDataCursor.getColumnIndex( "value" ) ) * 1000 );
							Globalvariables.setWeatherDateUpdated(DateAndTimeHelper.getFormattedDate(weatherData, 0, SkitudeApplication.getInstance() ));
							break;
						case "summer_conditions_updated":
							Date summerConditionsData = new Date( resortDataCursor.getLong( resortDataCursor.getColumnIndex( "value" ) ) * 1000 );
							Globalvariables.setSummerConditionsUpdated(DateAndTimeHelper.getFormattedDate(summerConditionsData, 0, SkitudeApplication.getInstance() ));
							break;
						default:
							break;
					}

				}
				while ( resortDataCursor.moveToNext() );
			}

			resortDataCursor.close();
			sqldb.setTransactionSuccessful();

		}
		catch ( Exception e ) {

			e.printStackTrace();

		}
		finally {

			if ( sqldb.inTransaction() )
				sqldb.endTransaction();

		}
	}

	/**
	 * Turns each show_* flag in the metadata rows into an integer code, added only when the value
	 * parses as true (Boolean.parseBoolean accepts only "true", ignoring case). Codes follow the
	 * order of the cursor rows. show_bikepark_summer and show_bikepark_info_summer both add 29, so
	 * 29 can appear twice. On an error, the list built so far is returned.
	 */
	public synchronized ArrayList< Integer > getResortItemsArray() {

		SQLiteDatabase sqldb = getMyDataBase();
		ArrayList< Integer > listItem = new ArrayList< Integer >();

		try {
			sqldb.beginTransaction();
			Cursor resortItemsCursor = sqldb.rawQuery( QueryHelper.getAppMetadata(), null );
			if ( resortItemsCursor.getCount() > 0 ) {
				resortItemsCursor.moveToFirst();

				do {
					switch ( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "key" ) ) ) {
						case "show_forfaits":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 1 );
							}
							break;
						case "show_forfaits_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 44 );
							}
							break;
						case "show_reservations":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 26 );
							}
							break;
						case "show_reservations_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 45 );
							}
							break;
						case "show_snow_report":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 2 );
							}
							break;
						case "show_facilities":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 3 );
							}
							break;
						case "show_lifts_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 46 );
							}
							break;
						case "show_bikepark_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 29 );
							}
							break;
						case "show_bikepark_info_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 29 );
							}
							break;
						case "show_bikepark_map_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 66 );
							}
							break;
						case "show_bikepark_routes_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 67 );
							}
							break;
						case "show_bikepark_facilities_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 68 );
							}
							break;
						case "show_activities":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 20 );
							}
							break;
						case "show_activities_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 47 );
							}
							break;
						case "show_meteo":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 4 );
							}
							break;
						case "show_webcams":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 5 );
							}
							break;
						case "show_webcams_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 76 );
							}
							break;
						case "show_social_feeds":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 6 );
							}
							break;
						case "show_events":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 7 );
							}
							break;
						case "show_events_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 48 );
							}
							break;
						case "show_external_events":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 33 );
							}
							break;
						case "show_external_events_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 49 );
							}
							break;
						case "show_slope_map":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 8 );
							}
							break;
						case "show_resort_map_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 64 );
							}
							break;
						case "show_interactive_map":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 9 );
							}
							break;
						case "show_interactive_map_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 51 );
							}
							break;
						case "show_promos":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 10 );
							}
							break;
						case "show_promos_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 52 );
							}
							break;
						case "show_shop":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 11 );
							}
							break;
						case "show_shop_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 53 );
							}
							break;
						case "show_services":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 12 );
							}
							break;
						case "show_services_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 54 );
							}
							break;
						case "show_routes":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 13 );
							}
							break;
						case "show_routes_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 55 );
							}
							break;
						case "show_virtual_races":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 14 );
							}
							break;
						case "show_virtual_races_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 56 );
							}
							break;
						case "show_timeline":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 15 );
							}
							break;
						case "show_timeline_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 57 );
							}
							break;
						case "show_rankings":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 16 );
							}
							break;
						case "show_rankings_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 58 );
							}
							break;
						case "show_3dmap":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 17 );
							}
							break;
						case "show_3dmap_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 59 );
							}
							break;
						case "show_how_to_get":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 18 );
							}
							break;
						case "show_videos":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 19 );
							}
							break;
						case "show_videos_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 60 );
							}
							break;
						case "show_multimedia":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 50 );
							}
							break;
						case "show_multimedia_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 61 );
							}
							break;
						case "show_web":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 34 );
							}
							break;
						case "show_web_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 62 );
							}
							break;
						case "show_description":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 35 );
							}
							break;
						case "show_description_summer":
							if ( Boolean.parseBoolean( resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) ) ) ) {
								listItem.add( 63 );
							}
							break;
						default:
							break;
					}

				}
				while ( resortItemsCursor.moveToNext() );
			}
			resortItemsCursor.close();
			sqldb.setTransactionSuccessful();

		}
		catch ( Exception e ) {

			e.printStackTrace();

		}
		
		finally {

			if ( sqldb.inTransaction() )
				sqldb.endTransaction();

		}

		return listItem;
	}

	/**
	 * Returns the boolean in the value column of the first row whose key equals flagName. No row,
	 * a missing value column, or any text other than "true" (ignoring case) gives false. The table
	 * name is concatenated into the SQL, and with no catch, query errors reach the caller after
	 * finally ends the transaction.
	 */
	public boolean existFlagInTable( String flagName, String tableName ) {

		boolean existFlag = false;

		SQLiteDatabase sqldb = getMyDataBase();

		try {
			sqldb.beginTransaction();

			String SQL_STATEMENT1 = "SELECT value FROM " + tableName + " WHERE key = ?";
			Cursor cursor = sqldb.rawQuery( SQL_STATEMENT1, new String[] { String.valueOf( flagName ) } );
			if ( cursor.getCount() > 0 ) {
				cursor.moveToFirst();

				if ( cursor.getColumnIndex( "value" ) != -1 ) {
					existFlag = Boolean.parseBoolean( cursor.getString( cursor.getColumnIndex( "value" ) ) );
				}

			}
			cursor.close();

			sqldb.setTransactionSuccessful();
		}
		finally {
			if ( sqldb.inTransaction() )
				sqldb.endTransaction();
		}
		return existFlag;
	}

	/**
	 * Lists media rows for the given season and language, where an empty timeofyear or lang
	 * matches any value. Any resource_type other than "photo" becomes a video item, and the
	 * default name "Photo" (any case) is blanked. Errors are swallowed without logging, and the
	 * items read so far are returned.
	 */
	public synchronized ArrayList< MediaItem > getVideos( String appSeason, String lang ) {

		SQLiteDatabase sqldb = getMyDataBase();
		ArrayList< MediaItem > arrayVideos = new ArrayList< MediaItem >();

		try {

			sqldb.beginTransaction();
			// The CASE puts video rows before photo rows. Rows of any other type get NULL, which
			// SQLite sorts before both in ascending order, and rows with equal keys keep no
			// guaranteed order.
			String sql = "SELECT * FROM videos WHERE (timeofyear=? OR timeofyear='') AND " + "(lang = ? OR " + "lang = '') " + "ORDER BY CASE WHEN resource_type = 'video' THEN 0 WHEN resource_type = 'photo' THEN 1 END";
			Cursor videosCursor = sqldb.rawQuery( sql, new String[] { String.valueOf( appSeason ), String.valueOf( lang ) } );
			if ( videosCursor.getCount() > 0 ) {
				while ( videosCursor.moveToNext() ) {
					String name = videosCursor.getString( videosCursor.getColumnIndex( "name" ) );
					String type = videosCursor.getString( videosCursor.getColumnIndex( "resource_type" ) );
					String url = videosCursor.getString( videosCursor.getColumnIndex( "url" ) );
					String imageUrl = "";
					// Prefers image_url_clear and falls back to image_url when the clear value is
					// null or empty; if both are null, the URL stays empty.
					if ( videosCursor.getString( videosCursor.getColumnIndex( "image_url_clear" ) ) != null ) {
						imageUrl = videosCursor.getString( videosCursor.getColumnIndex( "image_url_clear" ) );
					}
					if ( imageUrl.isEmpty() && videosCursor.getString( videosCursor.getColumnIndex( "image_url" ) ) != null ) {
						imageUrl = videosCursor.getString( videosCursor.getColumnIndex( "image_url" ) );
					}
					MediaItem item = new MediaItem();
					if ( type.equals( "photo" ) ) {
						item.setType( "photo" );
					}
					else {
						item.setType( "video" );
					}
					if ( name.equalsIgnoreCase( "Photo" ) ) {
						name = "";
					}
					item.setName( name );
					item.setUrl( url );
					item.setImage_url( imageUrl );

					arrayVideos.add( item );
				}
			}
			videosCursor.close();
			sqldb.setTransactionSuccessful();
		}
		catch ( Exception e ) {

		}
		finally {
			if ( sqldb.inTransaction() )
				sqldb.endTransaction();
		}

		return arrayVideos;
	}

	// Llista items de condicions de l'estacio
	public synchronized ArrayList<ResortConditionsItem> getResortConditionsItems(String query) {

		// Runs the caller's full SQL and maps each row to a ResortConditionsItem, so the result
		// needs icon_url_base, icon_url_file, key, value and layout columns. With no catch, a
		// failing query reaches the caller after finally has ended the transaction.
		SQLiteDatabase sqldb = getMyDataBase();
		ArrayList< ResortConditionsItem > arrayResortConditions = new ArrayList< ResortConditionsItem >();

		try {
			sqldb.beginTransaction();
			Cursor resortItemsCursor = sqldb.rawQuery( query, null );
			if ( resortItemsCursor.getCount() > 0 ) {
				resortItemsCursor.moveToFirst();

				do {
					String iconUrlBase = resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "icon_url_base" ) );
					String iconUrlFile = resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "icon_url_file" ) );
					String key = resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "key" ) );
					String value = resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "value" ) );
					String layout = resortItemsCursor.getString( resortItemsCursor.getColumnIndex( "layout" ) );
					arrayResortConditions.add(new ResortConditionsItem(iconUrlBase, iconUrlFile, key, value, layout));
				}
				while ( resortItemsCursor.moveToNext() );
			}
			resortItemsCursor.close();
			sqldb.setTransactionSuccessful();
		}
		finally {

			if ( sqldb.inTransaction() )
				sqldb.endTransaction();

		}

		return arrayResortConditions;
	}

	//dades meteorologiques de les zones de neu
	public synchronized MeteoItem obtenirDadesMeteoGV() {

		// Fills a MeteoItem from the first row of zonas_nieve only. A missing or empty table
		// returns the item as its no-argument constructor left it, and exceptions reach the
		// caller.
		MeteoItem meteoItem = new MeteoItem();
		if ( existTableInRTDATA( "zonas_nieve" ) ) {
			SQLiteDatabase sqldb = getMyDataBase();
			try {
				sqldb.beginTransaction();

				String SQL_STATEMENTgv = "SELECT * FROM zonas_nieve";

				Cursor cursorgv = sqldb.rawQuery( SQL_STATEMENTgv, null );
				if ( cursorgv.getCount() > 0 ) {
					cursorgv.moveToFirst();

					String min_temp = cursorgv.getString( cursorgv.getColumnIndex( "min_temp" ) );
					String max_temp = cursorgv.getString( cursorgv.getColumnIndex( "max_temp" ) );
					// Stripping .png leaves a bare name for setProviderImage.
					String meteo = cursorgv.getString( cursorgv.getColumnIndex( "meteo" ) ).replace( ".png", "" );
					String viento = cursorgv.getString( cursorgv.getColumnIndex( "viento" ) );

					meteoItem.setMinTemp( min_temp );
					meteoItem.setMaxTemp( max_temp );
					meteoItem.setProviderImage( meteo );
					meteoItem.setWindSpeed( viento );

				}
				cursorgv.close();

				sqldb.setTransactionSuccessful();
			}
			finally {
				if ( sqldb.inTransaction() )
					sqldb.endTransaction();

			}
		}
		return meteoItem;
	}

	/**
	 * Builds up to numWeatherItems formatted forecasts for the current resort, starting at the row
	 * whose date is nearest to now. After the first item, only rows whose tod is "morn" are used,
	 * so the list holds the nearest period followed by later morning rows. Temperatures, wind and
	 * freezing level become display strings in imperial or metric units per Utils.isModeImperial,
	 * and icon names become drawable ids. Errors are printed, and the items built so far are
	 * returned.
	 */
	public synchronized ArrayList< MeteoItem > getResortMeteo(int numWeatherItems, Context context) {

		ArrayList< MeteoItem > meteoList = new ArrayList< MeteoItem >();
		SQLiteDatabase sqldb = getMyDataBase();
		// The resort id is concatenated into the SQL as a number.
		String SQL_STATEMENT = "SELECT * FROM Weather WHERE Resort_idResort = " + Globalvariables.getIdResort();

		try {

			sqldb.beginTransaction();

			Cursor cursor = sqldb.rawQuery( SQL_STATEMENT, null );
			// Row dates are Unix seconds, so now is converted from milliseconds to compare on the
			// same scale.
			long timestampActual = System.currentTimeMillis() / 1000;
			int distanciaMesProper = -1;
			long distancia = Long.MAX_VALUE;
			long distanciaGlobal = Long.MAX_VALUE;
			int i = 0;

			// Busca la previsio mes propera al moment actual
			while ( cursor.moveToNext() ) {
				// i counts rows from 0 and matches the cursor position, so distanciaMesProper can
				// be passed to moveToPosition. The strict less-than keeps the earlier row on a
				// tie: rows 100 s before and 100 s after now pick the one before.
				int rowDate = cursor.getInt( cursor.getColumnIndex( "date" ) );
				distancia = Math.abs( rowDate - timestampActual );

				if ( distancia < distanciaGlobal ) {
					distanciaMesProper = i;
					distanciaGlobal = distancia;
				}
				i++;

			}

			// distancia stays Long.MAX_VALUE only when the loop saw no row, so an empty result
			// skips the build.
			if ( distancia < Long.MAX_VALUE ) {
				cursor.moveToPosition( distanciaMesProper );
				int d = cursor.getInt( cursor.getColumnIndex( "date" ) );

				String tod = cursor.getString( cursor.getColumnIndex( "tod" ) );
				boolean jumpToMorning = false;

				// An afternoon period that has already started, or a night period, is skipped in
				// favour of the next morning. Example: the nearest row has tod "after" and a date
				// 50 s in the past, so rows are skipped until the next "morn" row, which becomes
				// the first item.
				if ( ( tod.equals( "after" ) && timestampActual > d ) || tod.equals( "night" ) )
					jumpToMorning = true;
				// The do-while handles the nearest row first. It stops at the end of the cursor or
				// once numWeatherItems items exist, so a count of 0 or less still builds at most
				// one item.
				int weatherItemCount = 0;
				do {
					tod = cursor.getString( cursor.getColumnIndex( "tod" ) );
					// Setting jumpToMorning after the first built item limits the rest to "morn"
					// rows, whatever its starting value.
					if ( ! jumpToMorning || tod.equals( "morn" ) ) {
						weatherItemCount++;
						jumpToMorning = true;
						long dt_long = cursor.getLong( cursor.getColumnIndex( "date" ) );
						String minTemperature = cursor.getString( cursor.getColumnIndex( "minTemp" ) );
						String windChill = cursor.getString( cursor.getColumnIndex( "windChill" ) );
						String windSpeed = cursor.getString( cursor.getColumnIndex( "windSpeed" ) );
						String maxTemperature = cursor.getString( cursor.getColumnIndex( "maxTemp" ) );
						String freezingLevel = cursor.getString( cursor.getColumnIndex( "freezingLevel" ) );
						String weatherImage = cursor.getString( cursor.getColumnIndex( "weatherSymbol" ) );
						String windDirection = cursor.getString( cursor.getColumnIndex( "windDirection" ) );
						String srcUrl = cursor.getString( cursor.getColumnIndex( "provider_url" ) );
						String providerImage = cursor.getString( cursor.getColumnIndex( "provider_image_2" ) );


						java.util.Date dt_date = new java.util.Date( 1000 * dt_long );
						String date = DateAndTimeHelper.getFormattedDate( dt_date, 0, context );

						// Imperial wind is km/h times 0.6214, rounded to one decimal, then to a
						// whole number: 20 km/h gives 12.428, then 12.4, then 12 mph. Freezing
						// level uses 3.2808 feet per metre: 1500 m gives 4921.2, then 4921 ft.
						if ( Utils.isModeImperial( context ) ) {
							minTemperature = UnitConverter.celsius2farenheit(Double.valueOf(minTemperature));
							maxTemperature = UnitConverter.celsius2farenheit(Double.valueOf(maxTemperature));
							windChill = UnitConverter.celsius2farenheit(Double.valueOf(windChill));
							Double windSpped_double = Double.valueOf( windSpeed ) * 0.6214;
							windSpped_double = Math.rint( 10.0 * windSpped_double ) / 10.0;
							windSpeed = ( ( int ) ( windSpped_double + 0.5 ) ) + " mph";
							Double freezingLevel_double = Double.valueOf( freezingLevel ) * 3.2808;
							freezingLevel_double = Math.rint( 10.0 * freezingLevel_double ) / 10.0;
							freezingLevel = ( ( int ) ( freezingLevel_double + 0.5 ) ) + " ft";
						}
						else {
							// Metric: null or empty values become "-". Temperatures keep at most
							// one decimal through #.#, so 4.0 shows as "4 ºC". Wind and freezing
							// level add 0.5 and truncate, so 12.6 gives 13 km/h.
							DecimalFormat df = new DecimalFormat( "#.#" );
							if ( minTemperature == null || minTemperature.isEmpty() ) {
								minTemperature = "-";
							}
							else {
								minTemperature = df.format( Double.valueOf( minTemperature ) ) + " \u00baC";
							}
							if ( maxTemperature == null || maxTemperature.isEmpty() ) {
								maxTemperature = "-";
							}
							else {
								maxTemperature = df.format( Double.valueOf( maxTemperature ) ) + " \u00baC";
							}
							if ( windChill == null || windChill.isEmpty() ) {
								windChill = "-";
							}
							else {
								windChill = df.format( Double.valueOf( windChill ) ) + " \u00baC";
							}
							if ( windSpeed == null || windSpeed.isEmpty() ) {
								windSpeed = "-";
							}
							else {
								windSpeed = ( ( int ) ( Double.valueOf( windSpeed ) + 0.5 ) ) + " km/h";
							}
							if ( freezingLevel == null || freezingLevel.isEmpty() ) {
								freezingLevel = "-";
							}
							else {
								freezingLevel = ( ( int ) ( Double.valueOf( freezingLevel ) + 0.5 ) ) + " m";
							}
						}

						// The weather symbol and wind direction names are looked up as drawables
						// in the app's own package; getIdentifier gives 0 when no drawable has
						// that name.
						weatherImage = weatherImage.replace( ".png", "" );

						int resourceIdWeatherImage = context.getResources().getIdentifier( weatherImage, "drawable", context.getPackageName() );
						int resourceIdWindDirection = context.getResources().getIdentifier( windDirection.toLowerCase(), "drawable", context.getPackageName() );

						MeteoItem item = new MeteoItem( date, minTemperature, windChill, windSpeed, maxTemperature, freezingLevel, resourceIdWindDirection, resourceIdWeatherImage, srcUrl, providerImage );
						meteoList.add( item );
					}


				} while ( cursor.moveToNext() && weatherItemCount < numWeatherItems  );

			}
			cursor.close();
			sqldb.setTransactionSuccessful();
		}

		catch ( Exception e ) {

			e.printStackTrace();
		}
		finally {
			if ( sqldb.inTransaction() )
				sqldb.endTransaction();

		}
		return meteoList;
	}

	/**
	 * Maps each row of the caller's query to a webcam MediaItem, taking name, url, image_url_clear
	 * and type, with a null type stored as empty. It runs without a transaction; errors are
	 * printed, and the items read so far are returned.
	 */
	public synchronized ArrayList< MediaItem > getResortWebcams(String query, Context c) {

		ArrayList< MediaItem > webcamArray = new ArrayList< MediaItem >();
		SQLiteDatabase sqldb = getMyDataBase();

		try {

			Cursor webcamsCursor = sqldb.rawQuery( query, null );
			if ( webcamsCursor.getCount() > 0 ) {
				webcamsCursor.moveToFirst();

				do {

					MediaItem mediaItem = new MediaItem();
					mediaItem.setName( webcamsCursor.getString( webcamsCursor.getColumnIndex( "name" ) ) );
					mediaItem.setUrl( webcamsCursor.getString( webcamsCursor.getColumnIndex( "url" ) ) );
					mediaItem.setImage_url( webcamsCursor.getString( webcamsCursor.getColumnIndex( "image_url_clear" ) ) );

					// The updated column is optional. When present, its Unix seconds are
					// formatted, a "-" result is treated as no date, and the first character of
					// any other result is upper-cased.
					int updtIndex = webcamsCursor.getColumnIndex( "updated" );
					if ( updtIndex != - 1 ) {

						long updated = webcamsCursor.getLong( updtIndex );
						java.util.Date updtDate = new java.util.Date( 1000 * updated );
						String updt = DateAndTimeHelper.getFormattedDate( updtDate, 0, c );
						if ( updt.equals( "-" ) ) {
							updt = "";
						}
                        if (!updt.isEmpty()) {
                            updt = updt.substring(0, 1).toUpperCase() + updt.substring(1);
                        }
						mediaItem.setUpdated( updt );

					}
					String type = webcamsCursor.getString( webcamsCursor.getColumnIndex( "type" ) );
					if (type != null) {
						mediaItem.setType(type);
					}
					else {
						mediaItem.setType( "" );
					}

					webcamArray.add( mediaItem );
				}
				while ( webcamsCursor.moveToNext() );

			}

			webcamsCursor.close();

		}
		catch ( Exception e ) {

			e.printStackTrace();
		}

		return webcamArray;
	}

	//Retornar si existeixen especials de pistes
	public synchronized int getResortInstalationsMetadata() {

		// Reads show_expected and show_partial from ResortSlopesMetadata and folds them into one
		// status: both true gives 3, only partial gives 1, only expected gives 2, and neither (or
		// no table) gives 0. A key that appears twice takes the last row's value, and a read error
		// keeps the flags read before it.
		boolean findExpected = false;
		boolean findPartial = false;

		final int NO_SPECIAL_STATUS = 0;
		final int PARTIAL_STATUS = 1;
		final int EXPECTED_STATUS = 2;
		final int MULTI_STATUS = 3;

		if ( existTableInRTDATA( "ResortSlopesMetadata" ) ) {

			SQLiteDatabase sqldb = getMyDataBase();
			String query = "SELECT * FROM ResortSlopesMetadata";
			try {

				Cursor cursor = sqldb.rawQuery( query, null );
				if ( cursor.getCount() > 0 ) {
					cursor.moveToFirst();

					do {

						switch ( cursor.getString( cursor.getColumnIndex( "key" ) ) ) {

							case "show_expected":
								findExpected = Boolean.parseBoolean( cursor.getString( cursor.getColumnIndex( "value" ) ) );
								break;
							case "show_partial":
								findPartial = Boolean.parseBoolean( cursor.getString( cursor.getColumnIndex( "value" ) ) );
								break;
							default:
								break;
						}
					}
					while ( cursor.moveToNext() );

				}
				cursor.close();
			}
			catch ( Exception e ) {

				e.printStackTrace();

			}

			if ( findExpected && findPartial ) {

				return MULTI_STATUS;

			}
			else if ( findPartial ) {

				return PARTIAL_STATUS;

			}
			else if ( findExpected ) {

				return EXPECTED_STATUS;

			}
			else {

				return NO_SPECIAL_STATUS;

			}

		}
		return NO_SPECIAL_STATUS;
	}

	/**
	 * Maps each row of the caller's query to an ItemPOI tagged with the given type. Difficulty is
	 * read only for "slope" or "slopes", and lift_type only for "lift" or "lifts" when that column
	 * exists. The zone comes from the optional zonas_pistas column and the reference from the
	 * optional reference column, with null stored as an empty zone or reference 0. Errors are
	 * printed, and the items read so far are returned.
	 */
	public synchronized ArrayList< ItemPOI > getResortInstalations(String sqlStatement, String type) {

		ArrayList< ItemPOI > instalationsArrayList = new ArrayList< ItemPOI >();

		SQLiteDatabase myDataBase = getMyDataBase();

		try {

			Cursor instalationsCursor = myDataBase.rawQuery( sqlStatement, null );
			if ( instalationsCursor.getCount() > 0 ) {

				instalationsCursor.moveToFirst();

				do {

					ItemPOI instalation = new ItemPOI();
					instalation.setName( instalationsCursor.getString( instalationsCursor.getColumnIndex( "name" ) ) );
					instalation.setState( instalationsCursor.getInt( instalationsCursor.getColumnIndex( "state" ) ) );
					instalation.setType( type );

					if ( type.equals( "slope" ) || type.equals( "slopes" ) ) {
						instalation.setDifficulty( instalationsCursor.getString( instalationsCursor.getColumnIndex( "difficulty" ) ) );
					}
					else if ( type.equals( "lift" ) || type.equals( "lifts" ) ) {
						if ( instalationsCursor.getColumnIndex("lift_type") != -1 )
							instalation.setLift_type( instalationsCursor.getString( instalationsCursor.getColumnIndex( "lift_type" ) ) );
					}

					if ( instalationsCursor.getColumnIndex( "zonas_pistas" ) != - 1 ) {
						if ( instalationsCursor.getString( instalationsCursor.getColumnIndex( "zonas_pistas" ) ) != null ) {
							instalation.setZone( instalationsCursor.getString( instalationsCursor.getColumnIndex( "zonas_pistas" ) ) );
						}
						else {
							instalation.setZone( "" );
						}
					}

					if ( instalationsCursor.getColumnIndex( "reference" ) != - 1 ) {
						if ( instalationsCursor.getString( instalationsCursor.getColumnIndex( "reference" ) ) != null ) {
							instalation.setReference( instalationsCursor.getInt( instalationsCursor.getColumnIndex( "reference" ) ) );
						}
						else {
							instalation.setReference( 0 );
						}
					}

					instalationsArrayList.add(instalation);

				}
				while ( instalationsCursor.moveToNext() );

			}

			instalationsCursor.close();
		}
		catch ( Exception e ) {

			e.printStackTrace();

		}


		return instalationsArrayList;
	}

	//Miram si hi ha zones (si es Gv, afegir zones manualment)
	public synchronized boolean existInstalationsZones(String identifier) {

		// One fixed identifier always counts as having zones, without touching the database.
		// Otherwise zones exist when ResortSlopes has a zone column and at least one row whose
		// zone is neither NULL nor empty; a failing query counts as no zones.
		boolean existZones = false;

		if (identifier.equals("Grandvalira")){
			existZones = true;
		} else if ( existColumnInTable( "ResortSlopes", "zone" ) ) {
			SQLiteDatabase sqldb = getMyDataBase();
			String query = "SELECT zone FROM ResortSlopes WHERE zone NOT NULL AND zone != ''";

			try {
				Cursor cursor = sqldb.rawQuery( query, null );
				if ( cursor.getCount() > 0 ) {
					existZones = true;
				}
				cursor.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return existZones;
	}

	/**
	 * Appends shops to the caller's list and returns that same list: promoted shops first, then
	 * the rest, both filtered by the stored seasonMode preference, which defaults to "winter".
	 * Each row becomes an ItemPOI with contact data, distance text, and an icon and display type
	 * derived from its tipo. The two passes catch errors separately, so a failure in the first
	 * still lets the second run.
	 */
	public ArrayList< ItemPOI > getShopsFromDatabase(ArrayList< ItemPOI > arrayEstabliments, Context context) {

		String sqlStatement;
		Resources res = context.getResources();

		//Primero mostramos las promociones por orden aleatorio
		int randomInt = new Random().nextInt( 4 );

		if(randomInt == 1){
			sqlStatement = QueryHelper.getPromotedShopsQuery("_id desc",SharedPreferencesHelper.getInstance(context).getString("seasonMode","winter"));

		} else if (randomInt == 2){
			sqlStatement = QueryHelper.getPromotedShopsQuery("nombre asc",SharedPreferencesHelper.getInstance(context).getString("seasonMode","winter"));

		} else if (randomInt == 3){
			sqlStatement = QueryHelper.getPromotedShopsQuery("nombre desc",SharedPreferencesHelper.getInstance(context).getString("seasonMode","winter"));

		} else {
			sqlStatement = QueryHelper.getPromotedShopsQuery("_id asc",SharedPreferencesHelper.getInstance(context).getString("seasonMode","winter"));
		}

        SQLiteDatabase sqldb = getMyDataBase();

		try {
			Cursor cursor7 = sqldb.rawQuery( sqlStatement, null );
			if ( cursor7.getCount() > 0 ) {

				cursor7.moveToFirst();

				do {
				String name;
				String tipo;
				String icon = "";
				ItemPOI establiment = new ItemPOI();
				establiment.setId( cursor7.getInt( cursor7.getColumnIndex( "_id" ) ) );
				establiment.setLat(cursor7.getDouble( cursor7.getColumnIndex( "lat" ) ) );
				establiment.setLon(cursor7.getDouble( cursor7.getColumnIndex( "lon" ) ));
				establiment.setUrl_image(cursor7.getString( cursor7.getColumnIndex( "avatar" ) ));
				establiment.setThumb(cursor7.getString( cursor7.getColumnIndex( "thumb" ) ));
				establiment.setTelf( cursor7.getString( cursor7.getColumnIndex( "telefono" ) ) );
				establiment.setDireccio(cursor7.getString( cursor7.getColumnIndex( "direccion" ) ) );
				establiment.setEmail(cursor7.getString( cursor7.getColumnIndex( "email" ) ) );
				establiment.setUrl_info(cursor7.getString( cursor7.getColumnIndex( "web" ) ));
				establiment.setWeb(cursor7.getString( cursor7.getColumnIndex( "web" ) ));
				establiment.setDescripcio(cursor7.getString( cursor7.getColumnIndex( "descripcion" ) ));
				establiment.setDestacado(cursor7.getInt( cursor7.getColumnIndex( "destacado" ) ) );
				establiment.setDistanceText( Utils.distanceWork(cursor7.getDouble( cursor7.getColumnIndex( "lat" ) ), cursor7.getDouble( cursor7.getColumnIndex( "lon" ) ) ));

				name = cursor7.getString( cursor7.getColumnIndex( "nombre" ) );
				tipo = cursor7.getString( cursor7.getColumnIndex( "tipo" ) );
				// "piste" and "lift" have fixed icons; any other tipo uses poi_<tipo> when that
				// drawable exists, else poi_generic. The display type is the string resource named
				// after tipo when one exists, with its first letter upper-cased when it has at
				// least two characters. Example: " shop " trims to "shop", uses poi_shop only if
				// that drawable exists, and shows the resource text. An empty name takes the
				// display type.
				if ( tipo != null ) {
					tipo = tipo.trim();
					establiment.setTypeIcon( tipo );

					if ( tipo.equals( "piste" ) ) {
						icon ="poi_piste";
					}
					else if ( tipo.equals( "lift" ) ) {
						icon ="poi_chair_lift";
					}
					else {
						icon = "poi_" + tipo;

						if ( res.getIdentifier( icon, "drawable", context.getPackageName() ) == 0 ) {
							icon ="poi_generic";
						}
					}
					int translated = context.getResources().getIdentifier( tipo, "string", context.getPackageName() );
					if ( translated != 0 ) {
						tipo = res.getString( translated );
					}
					if ( tipo.length() >= 2 ) {
						tipo = tipo.substring( 0, 1 ).toUpperCase( Locale.US ) + tipo.substring( 1 );
					}
					if ( name.isEmpty() ) {
						name = tipo;
					}
				}
				else {
					// With no tipo, the name serves as the type and the icon stays an empty
					// string.
					tipo = name;
				}

				establiment.setTypeResource( res.getIdentifier(icon,"drawable",context.getPackageName()  ));
				establiment.setName(name);
				establiment.setType(tipo);
				establiment.setIcon(icon);
				arrayEstabliments.add( establiment );
				} while ( cursor7.moveToNext() );

			}
            cursor7.close();
		}
        catch(Exception e ) {

			e.printStackTrace();

        }

		//Luego ponemos el resto de tiendas
		try {
		 	// Same row mapping as the promoted pass, except that the name first goes through
		 	// Utils.makeFirstLetterUpperCase.
		 	sqlStatement = QueryHelper.getNotPromotedShopsQuery(SharedPreferencesHelper.getInstance(context).getString("seasonMode","winter"));

			Cursor cursor8 = sqldb.rawQuery(sqlStatement, null);
			if ( cursor8.getCount() > 0 ) {

				cursor8.moveToFirst();

				do {
				String icon = "";
				ItemPOI establiment = new ItemPOI();
				establiment.setId(cursor8.getInt( cursor8.getColumnIndex( "_id" ) ) );
				String name = cursor8.getString( cursor8.getColumnIndex( "nombre" ) );
				String tipo = cursor8.getString( cursor8.getColumnIndex( "tipo" ) );
				establiment.setLat(cursor8.getDouble( cursor8.getColumnIndex( "lat" ) ));
				establiment.setLon(cursor8.getDouble( cursor8.getColumnIndex( "lon" ) ));
				establiment.setUrl_image(cursor8.getString( cursor8.getColumnIndex( "avatar" ) ));
				establiment.setThumb(cursor8.getString( cursor8.getColumnIndex( "thumb" ) ));
				establiment.setTelf(cursor8.getString( cursor8.getColumnIndex( "telefono" ) ));
				establiment.setDireccio(cursor8.getString( cursor8.getColumnIndex( "direccion" ) ));
				establiment.setEmail(cursor8.getString( cursor8.getColumnIndex( "email" ) ));
				establiment.setWeb(cursor8.getString( cursor8.getColumnIndex( "web" ) ));
				establiment.setUrl_info(cursor8.getString( cursor8.getColumnIndex( "web" ) ));
				establiment.setDescripcio(cursor8.getString( cursor8.getColumnIndex( "descripcion" ) ));
				establiment.setDestacado(cursor8.getInt( cursor8.getColumnIndex( "destacado" ) ));
				establiment.setDistanceText( Utils.distanceWork(cursor8.getDouble( cursor8.getColumnIndex( "lat" ) ), cursor8.getDouble( cursor8.getColumnIndex( "lon" ) ) ));

				name = Utils.makeFirstLetterUpperCase(name);
				if ( tipo != null ) {
					tipo = tipo.trim();
					establiment.setTypeIcon(tipo);

					if ( tipo.equals( "piste" ) ) {
						icon = "poi_piste";
					}
					else if ( tipo.equals( "lift" ) ) {
						icon = "poi_chair_lift";
					}
					else {
						icon = "poi_" + tipo;

						if ( res.getIdentifier( icon, "drawable", context.getPackageName() ) == 0 ) {
							icon = "poi_generic";
						}
					}
					int translated = context.getResources().getIdentifier( tipo, "string", context.getPackageName() );
					if ( translated != 0 ) {
						tipo = res.getString( translated );
					}
					if ( tipo.length() >= 2 ) {
						tipo = tipo.substring( 0, 1 ).toUpperCase( Locale.US ) + tipo.substring( 1 );
					}
					if ( name.isEmpty() ) {
						name = tipo;
					}
				}
				else {
					tipo = name;
				}

				establiment.setTypeResource( res.getIdentifier( icon, "drawable", context.getPackageName() ));
				establiment.setName( name );
				establiment.setType(tipo);
				establiment.setIcon(icon);
				arrayEstabliments.add( establiment );
				} while ( cursor8.moveToNext() );
			}
            cursor8.close();

        }
        catch(Exception e ) {

            e.printStackTrace();

        }

        return arrayEstabliments;
	}

	/**
	 * Loads promos for the current language, then fills in each promo's shop name from shops by
	 * its id_shop, using a separate transaction per promo. A promo whose shop is not found keeps
	 * the empty name. Errors in either phase are printed, and the promos read so far are returned.
	 */
	public synchronized ArrayList<PromosItem> getpromos(Context context) {

			ArrayList< PromosItem > promosArray = new ArrayList< PromosItem >();
			SQLiteDatabase sqldb = getMyDataBase();
			String SQL_STATEMENTPromos;
        SQL_STATEMENTPromos = "SELECT * FROM promos where language = ?";
            try {

				sqldb.beginTransaction();
				Cursor myCursorPromos = sqldb.rawQuery(SQL_STATEMENTPromos, new String[] { String.valueOf( Utils.getLang(context) ) });

				if (myCursorPromos.getCount() > 0) {
					myCursorPromos.moveToFirst();
					do {
						PromosItem promosItem = new PromosItem();
						promosItem.setId(myCursorPromos.getString(myCursorPromos.getColumnIndex("_id")));
						promosItem.setId_shop(myCursorPromos.getString(myCursorPromos.getColumnIndex("id_shop")));
						promosItem.setTitulo(myCursorPromos.getString(myCursorPromos.getColumnIndex("titulo")));
						promosItem.setSlogan(myCursorPromos.getString(myCursorPromos.getColumnIndex("slogan")));
						promosItem.setDescripcion(myCursorPromos.getString(myCursorPromos.getColumnIndex("descripcion")));
						promosItem.setCondiciones(myCursorPromos.getString(myCursorPromos.getColumnIndex("condiciones")));
						promosItem.setFechainicio(myCursorPromos.getString(myCursorPromos.getColumnIndex("fechainicio")));
						promosItem.setFechafinal(myCursorPromos.getString(myCursorPromos.getColumnIndex("fechafinal")));
						promosItem.setFoto(myCursorPromos.getString(myCursorPromos.getColumnIndex("foto")));
						promosItem.setFoto2(myCursorPromos.getString(myCursorPromos.getColumnIndex("foto2")));
						promosItem.setUrl(myCursorPromos.getString(myCursorPromos.getColumnIndex("url")));
						promosItem.setPrecio(myCursorPromos.getString(myCursorPromos.getColumnIndex("precio")));
						promosItem.setDescuento(myCursorPromos.getString(myCursorPromos.getColumnIndex("precio_descuento")));
						promosItem.setTipo(myCursorPromos.getString(myCursorPromos.getColumnIndex("tipo")));
						promosItem.setStatus(myCursorPromos.getString(myCursorPromos.getColumnIndex("status")));
						promosItem.setUrl_coupon(myCursorPromos.getString(myCursorPromos.getColumnIndex("url_coupon")));
						promosItem.setNomEstabliment("");
						promosArray.add(promosItem);

					} while (myCursorPromos.moveToNext());
				}
				myCursorPromos.close();
				sqldb.setTransactionSuccessful();
			}
			catch (Exception e){

                e.printStackTrace();

			} finally {
                if (sqldb.inTransaction())
                    sqldb.endTransaction();
            }

			//si els item de la llista de promos te items, treuen el id del establiment, y
			//s'obtenen el resta de valors del establiment necessaris
			if(!promosArray.isEmpty()) {

				for (int i = 0; i < promosArray.size(); i++) {

					String SQL_STATEMENT = "select * from shops where _id = ?";

                    // beginTransaction sits outside the try, and endTransaction always runs in
                    // finally; a failed lookup ends the transaction without marking it successful.
                    sqldb.beginTransaction();

					try {
						Cursor myCursorExistent = sqldb.rawQuery(SQL_STATEMENT, new String[] { String.valueOf( promosArray.get(i).getId_shop() ) });
						if (myCursorExistent.getCount() > 0) {
							myCursorExistent.moveToFirst();

							promosArray.get(i).setNomEstabliment(myCursorExistent.getString(myCursorExistent.getColumnIndex("nombre")));

						}
						myCursorExistent.close();
						sqldb.setTransactionSuccessful();
					}
					catch(Exception e ) {
						e.printStackTrace();
					}
					finally {

						sqldb.endTransaction();

					}

				}

			}
		return promosArray;
	}

	//Retorna meteo actual npy
	public int getActualMeteoResource(Resources res) {

		// Returns the drawable id for a weather symbol from the real-time query, looked up under a
		// fixed package name rather than the calling app's. It returns 0 when npy_weather is
		// missing, the query has no rows, the symbol has no drawable, or the query fails.
		int meteoImage = 0;

		if ( existTableInRTDATA( "npy_weather" ) ) {

			SQLiteDatabase sqldb = getMyDataBase();
			String query = QueryHelper.getRealTimeResortQuery();

			try {

				Cursor cursor = sqldb.rawQuery( query, null );
				if ( cursor.getCount() > 0 ) {
					cursor.moveToFirst();

					do {

						String symbol = cursor.getString( cursor.getColumnIndex( "symbol" ) );
						// Each row overwrites meteoImage, so only the last row's symbol counts.
						meteoImage = res.getIdentifier( symbol, "drawable", "com.syrivan.NPY" );

					}
					while ( cursor.moveToNext() );

				}
				cursor.close();

			}
			catch ( Exception e ) {
				e.printStackTrace();

			}
		}

		return meteoImage;
	}

	//Informacio widget NPY
	public JSONObject getGeneralInfo(Resources res) {

		// Builds a JSON summary from the first row of general. openLifts is "open/total", so 12
		// open of 20 gives "12/20". Slopes follow the same pattern, except for one resort id,
		// which gets an empty string. Route icons are drawable ids named icon_widget_routes_ plus
		// the status code. One resort id reads two status columns into accessesImage1 and
		// accessesImage2; others read route_status_code into accessesImage1. If the table is
		// missing or an error occurs, the object is returned as built so far.
		JSONObject generalData = new JSONObject();

		if ( existTableInRTDATA( "general" ) ) {

			SQLiteDatabase sqldb = getMyDataBase();

			try {
				String query = "SELECT * FROM general";
				Cursor cursor = sqldb.rawQuery( query, null );
				if ( cursor.getCount() > 0 ) {
					cursor.moveToFirst();

					//Lifts
					int total_lifts_open = cursor.getInt( cursor.getColumnIndex( "open_lifts" ) );
					int total_lifts = cursor.getInt( cursor.getColumnIndex( "total_lifts" ) );
					generalData.put( "openLifts", total_lifts_open + "/" + total_lifts );

					//Slopes
					if ( Globalvariables.getIdResort() != 2480 ) {
						int total_slopes_open = cursor.getInt( cursor.getColumnIndex( "open_slopes" ) );
						int total_slopes = cursor.getInt( cursor.getColumnIndex( "total_slopes" ) );
						generalData.put( "openSlopes", total_slopes_open + "/" + total_slopes );
					}
					else {
						generalData.put( "openSlopes", "" );
					}

					//Accessos Bareges i La Mongie
					if ( Globalvariables.getIdResort() == 589 ) {

						int indexAccesBareiges = cursor.getColumnIndex( "route_status_code_bareges" );

						if ( indexAccesBareiges != - 1 ) {
							String accesBareiges = cursor.getString( indexAccesBareiges );
							generalData.put( "accessesImage1", getDrawableResourceByNameNPY( res, "icon_widget_routes_" + accesBareiges ) );
						}

						int indexAccesLaMongie = cursor.getColumnIndex( "route_status_code_lamongie" );

						if ( indexAccesLaMongie != - 1 ) {
							String accesLaMongie = cursor.getString( indexAccesLaMongie );
							generalData.put( "accessesImage2", getDrawableResourceByNameNPY( res, "icon_widget_routes_" + accesLaMongie ) );
						}

					}
					else {

						int indexAcces = cursor.getColumnIndex( "route_status_code" );

						if ( indexAcces != - 1 ) {
							String acces = cursor.getString( indexAcces );
							generalData.put( "accessesImage1", getDrawableResourceByNameNPY( res, "icon_widget_routes_" + acces ) );
						}
					}
				}
				cursor.close();

			}
			catch ( Exception e ) {

				e.printStackTrace();

			}
		}


		return generalData;

	}

	//retorna les referencies i els estats de les installacions
	public Map<Integer, Integer> getOpenInstallationsFromCursor() {

		// Maps each slope reference to its state; a reference repeated in several rows keeps the
		// last row's state. If ResortSlopes or either column is missing, the query fails, the
		// error is printed, and the map comes back empty.
		Map<Integer,Integer> openInstallationsReferences = new HashMap<Integer,Integer>();

		SQLiteDatabase sqldb = getMyDataBase();

		String query = "SELECT reference, state FROM ResortSlopes";
		try {

			Cursor cursor = sqldb.rawQuery( query, null );
			if ( cursor.getCount() > 0 ) {
				cursor.moveToFirst();

				//Només si existeix columna reference
				if (cursor.getColumnIndex( "reference" ) != -1 ) {
					do {
						int reference = cursor.getInt( cursor.getColumnIndex( "reference" ) );
						int openingState = cursor.getInt( cursor.getColumnIndex( "state" ));
						openInstallationsReferences.put( reference, openingState );
					}
					while ( cursor.moveToNext() );
				}
			}
			cursor.close();
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}

		return openInstallationsReferences;
	}

	//URL i Nom fitxer for PDF of Paper Map
	public  ArrayList<String> getPaperMapDataWithKey(String key) {

	// Returns url then nom_fitxer from the first row of the slope plan query for the key, so the
	// list has size 2 on a match. It is empty when slope_plans is missing, nothing matches, or the
	// query fails.
	ArrayList<String> paperMapData = new ArrayList<String>();

		if ( existTableInRTDATA( "slope_plans" ) ) {

			SQLiteDatabase sqldb = getMyDataBase();
			String SQL_STATEMENT = QueryHelper.getMapFromSlopePlansWithKey(key);
			try {
				Cursor cursor = sqldb.rawQuery( SQL_STATEMENT, null );
				if ( cursor.getCount() > 0) {
					cursor.moveToFirst();

					paperMapData.add(cursor.getString( cursor.getColumnIndex("url")) );
					paperMapData.add(cursor.getString( cursor.getColumnIndex("nom_fitxer") )) ;
				}
				cursor.close();

			}
			catch ( Exception e ) {

				e.printStackTrace();

			}
		}

		return paperMapData;

	}

	/**
	 * Looks the name up among drawables of a fixed package rather than the current app's;
	 * getIdentifier returns 0 when there is no match.
	 */
	private int getDrawableResourceByNameNPY(Resources res, String resName) {

		int resId = res.getIdentifier(resName, "drawable","com.syrivan.NPY"  );

		return resId;
	}
}
