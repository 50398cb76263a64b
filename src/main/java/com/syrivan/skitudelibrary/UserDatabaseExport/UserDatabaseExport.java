/*
 * Packs the app's local database files into a zip archive and hands it to an email app for sending
 * to a fixed address. getDatabases reads the username into a static field, builds the database
 * paths, zips them into the log directory under a timestamped name and then calls sendEmail.
 * sendEmail reads that static field for the subject, so it depends on getDatabases having run
 * first.
 */
package com.syrivan.skitudelibrary.UserDatabaseExport;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Helpers.StorageHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UserDatabaseExport {
    private static final String LOG_TAG = "UserDatabaseExport";

    private static String EMAIL_ADDRESS = "info@vendor.example";
    /**
     * Request code passed with the email intent, so the calling Activity can match the result in
     * its onActivityResult.
     */
    private static int SEND_EMAIL_REQUEST = 1;

    private static String _username;

    /**
     * context is the Activity that launches the email intent; _cont supplies preferences and
     * storage paths.
     */
    public static void getDatabases(Activity context, Context _cont) {
        _username = SharedPreferencesHelper.getInstance(_cont).getString("username","");

        // Only the directory of skitude_tracking is looked up; the other three databases are taken
        // from the same folder.
        String dbpath = _cont.getDatabasePath("skitude_tracking").getParent();
        // list of databases to be exported
        String[] allFiles = { dbpath + "/skitude_tracking",
                dbpath + "/skitude_ff",
                dbpath + "/skitude_geophoto",
                dbpath + "/fav_resorts" };

        String filepath = StorageHelper.getDatabaseLogsPathFile(_cont).getPath();

        Date d = new Date();
        SimpleDateFormat fnamesdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        SimpleDateFormat emailsdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        // filename
        String filename = "log_" + fnamesdf.format(d);
        // Both stamps come from the same Date, so the archive name and the email subject name the
        // same moment; the file name is log_ followed by 8 date digits, an underscore and 6 time
        // digits, with no extension.
        String emailTimeStamp = emailsdf.format(d);

        zip(allFiles, filepath + "/" + filename);

        sendEmail(filepath, filename, emailTimeStamp, EMAIL_ADDRESS, context);
    }

    public static void zip(String[] _files, String zipFileName) {
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFileName);
            out = new ZipOutputStream(new BufferedOutputStream(dest));

            int BUFFER = 1024;
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < _files.length; i++) {
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);

                // Each entry keeps only the text after the last slash, so each database becomes an
                // entry named by its file name alone, with no folders.
                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                // Copies in 1024-byte chunks; read returns -1 once the current file is exhausted.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
        } catch (Exception e) {
            // The first file that cannot be opened or read ends the loop; the exception is printed
            // and finally closes whichever streams are still open.
            e.printStackTrace();
        } finally {
            try { if (origin != null) origin.close(); } catch (Exception e) { }
            try { if (out != null) out.close(); } catch (Exception e) { }
        }

    }

    private static void sendEmail(String filepath, String filename, String timestamp, String emailAddress, Activity context) {
        File fileLocation = new File(filepath, filename);

        // The file is private to the app; the provider lets the email app read it.
        Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fileLocation);

        // An ACTION_SEND carries the attachment; its ACTION_SENDTO selector with a mailto URI
        // limits the handlers to email apps.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+emailAddress)));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        // Gives the receiving email app temporary read access to the content URI of the archive.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, _username + " app logs " + timestamp);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Utils.getEmailBody(context, _username, SharedPreferencesHelper.getInstance(context).getString("registration_id","")));
        try {
            // If no installed app can handle the intent, ActivityNotFoundException is caught and a
            // short toast is shown instead.
            context.startActivityForResult(emailIntent,SEND_EMAIL_REQUEST);
        }
        catch( ActivityNotFoundException _exept ) {
            Toast.makeText(context, R.string.toastExit, Toast.LENGTH_SHORT).show();
        }
    }

}
