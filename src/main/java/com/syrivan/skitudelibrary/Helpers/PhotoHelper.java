/*
 * Turns images into stored JPEG files and records geotagged photos and videos. The profile-image
 * methods take a gallery result, a content Uri or a ready Bitmap, downscale where needed, and
 * write a quality-100 JPEG to a directory and filename, deleting any existing file first.
 * guardarFoto is the capture path: it decodes the photo with sampling and EXIF rotation, takes
 * coordinates from EXIF or else from the last known location, inserts a database row, posts a
 * saved-locally notification and queues an upload when online. The decoders share a two-pass
 * pattern: read only the bounds, compute a sample size, then decode again.
 */
package com.syrivan.skitudelibrary.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeGeophotos;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.NotificationCenter;
import com.syrivan.skitudelibrary.Utils.UploadQueue;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoHelper {
    /**
     * Reads the image's filesystem path from the MediaStore DATA column, decodes it with sampling
     * toward 300x300 and writes it as JPEG. The path is built by plain string concatenation, so
     * ubicacio must already end with a separator. I/O errors are printed, not thrown.
     */
    public static void guardarImatgePerfilGallery(Intent data, Context context, String ubicacio, String filename) {
        Uri selectedImage = data.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        // Only the first row of the query is read; the DATA column holds a path that
        // getScaledBitmap opens directly with decodeFile.
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();

        // Only sampling is applied, so the result is not sized exactly: for a 4000x3000 file the
        // ratios round to 10 and 13, the smaller 10 is taken, and 12,000,000/100 = 120,000 stays
        // under the 180,000 pixel cap.
        Bitmap captureBmp = getScaledBitmap(picturePath, 300, 300);
        File file = new File(ubicacio + filename);
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            captureBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a connection to the URL on the calling thread and decodes the response body. Any
     * exception, or a body that is not an image, leaves the result null. The stream is closed in
     * the finally block even when decoding throws.
     */
    public static Bitmap getBitmapFromUrlImage(String url) {
        Bitmap bitmap = null;
        try {
            URL facebookProfileURL = new URL(url);
            InputStream in = facebookProfileURL.openConnection().getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decodes the Uri through getImage, which scales the longer side to 200 px, then writes the
     * JPEG. Unlike the gallery variant, File(parent, child) is used here, so ubicacio needs no
     * trailing separator.
     */
    public static void guardarImatgePerfil(
            Context context,
            String ubicacio,
            String filename,
            Uri mImageUri
    ){
        Bitmap captureBmp = getImage(mImageUri, context);


        File file = new File(ubicacio, filename);
        // if the file already exists, then we need to delete it
        if (file.exists())
            file.delete();
        try {
            // Create a new file Output Stream
            FileOutputStream out = new FileOutputStream(file);
            // convert the bitmap into jpeg file
            captureBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // clean up
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes the caller's bitmap unchanged as a quality-100 JPEG, replacing any existing file with
     * that name.
     */
    public static void guardarImatgePerfil(
            Bitmap bitmap,
            String ubicacio,
            String filename
    ){

        File file = new File(ubicacio, filename);
        // if the file already exists, then we need to delete it
        if (file.exists()){
            file.delete();
            file = new File(ubicacio, filename);
        }
        try {
            // Create a new file Output Stream
            FileOutputStream out = new FileOutputStream(file);
            // convert the bitmap into jpeg file
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // clean up
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Creates a uniquely named empty file in a "temp" folder under the external cache directory.
     * mkdir creates only that last folder level. Returns null if createTempFile fails.
     */
    public static File createTemporaryFile(String part, String ext, Context myContext) {
        File tempDir = new File(myContext.getExternalCacheDir().getAbsolutePath() + "/temp/");
        if (!tempDir.exists())
            tempDir.mkdir();

        File temp = null;
        try {
            temp = File.createTempFile(part, ext, tempDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * First pass: with inJustDecodeBounds set, decodeStream fills only outWidth and outHeight. The
     * stream is then closed, because scaleImage opens a fresh one for the real decode.
     */
    public static Bitmap getImage(Uri imgUri, Context context) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in;
        try {
            in = context.getContentResolver().openInputStream(imgUri);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return scaleImage(opts, imgUri, 200, context);
    }

    //util method
    private static int nearest2pow(int s) {
        // Callers pass the floor of the downscale factor, so 0 means the image is already smaller
        // than the target; scaleImage then falls back to an inSampleSize of 1.
        if(s==0) {
            return 0;
        } else {
            // Largest power of two not above s; zero is mapped to 0 by the guard above.
            return Integer.highestOneBit(s);
        }
    }

    /**
     * Fits the image inside a newWidth by newWidth square. For example, 1000x800 with newWidth 200
     * gives scale 0.2, target 200x160, and an inverse of 5, which nearest2pow turns into a sample
     * size of 4. The roughly 250x200 decode is then resized to exactly 200x160. A 100x80 image
     * gives an inverse of 0.5, which floors to 0, so it is decoded at full size and not enlarged.
     * The result is null if decoding fails or memory runs out.
     */
    public static Bitmap scaleImage(BitmapFactory.Options opts, Uri imgUri, int newWidth, Context context) {
        // Get the source image's dimensions
        Bitmap bm = null;
        int width = opts.outWidth;
        int height = opts.outHeight;
        // The same newWidth bounds both dimensions, so taking the smaller ratio keeps the aspect
        // ratio and makes the longer side equal newWidth.
        double scaleWidth = ((float) newWidth) / width;
        double scaleHeight = ((float) newWidth) / height;
        double scale = Math.min(scaleWidth, scaleHeight);
        int dstWidth = (int) Math.round(width * scale);
        int dstHeight = (int) Math.round(height * scale);
        scale = 1/scale;
        int currentSize = (int) Math.floor(scale);
        currentSize = nearest2pow(currentSize);
        // The options arrive from the bounds pass, so this flag must be cleared or the second
        // decode would again return no pixels.
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = (currentSize > 0) ? currentSize : 1;
        opts.inPurgeable = true;
        try {
            InputStream in = context.getContentResolver().openInputStream(imgUri);
            try {
                bm = BitmapFactory.decodeStream(in, null, opts);
                // The exact resize runs only when sampling was applied. Otherwise dstWidth and
                // dstHeight are ignored.
                if (currentSize > 1)
                    bm = Bitmap.createScaledBitmap(bm, dstWidth, dstHeight, true);
            } finally {
                in.close();
            }
        }
        catch(OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Runs only when Utils reports internet. It posts the stored username to the user-avatar
     * endpoint and treats the response body as the URL of the avatar file, which is then fetched
     * into ubicacio/filename. A failed request or an empty response leaves the current file
     * untouched.
     */
    public static void downloadAvatarFromServer(
            Context context,
            String ubicacio,
            String filename
    ){
        if (Utils.isInternetActive(context)) {
            String urlDownload = "";
            try {
                ContentValues postParams = new ContentValues();
                postParams.put("username", SharedPreferencesHelper.getInstance(context).getString("username",""));
                urlDownload = HTTPFunctions.makePostUrlRequest(
                        "http://data.example/users/getUserAvatar.php",
                        postParams,
                        context
                );
            }catch(Exception e){
                e.printStackTrace();
            }
            if(urlDownload != null && !urlDownload.isEmpty()) {
                HTTPFunctions.makeGetUrlRequestWriteFile(
                        urlDownload,
                        filename,
                        ubicacio
                );
            }
        }
    }

    public static Uri getPhotoFileUri(Context context, String fileName) {
        File file = new File(StorageHelper.getSkitudePhotosDirectory(context.getResources()), fileName);

        return Uri.fromFile(file);
    }

    /**
     * Expects a file Uri, because imageUri.getPath() is used as a filesystem path for
     * ExifInterface and is stored as the photo's path. The path is returned even when an exception
     * cut the work short.
     */
    public static String guardarFoto(Uri imageUri, String imageFileName, Context context)
    {
        Log.i("Photos", "guardarFoto ");
        String rutafto = imageUri.getPath();
        try {
            // Asks the media scanner to index the new file so that it shows up in galleries.
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            mediaScanIntent.setData(imageUri);
            context.sendBroadcast(mediaScanIntent);

            ExifInterface ei = new ExifInterface(rutafto);
            Bitmap photo = handleSamplingAndRotationBitmap(context, imageUri, ei);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // Seconds since the epoch, truncated (1999 ms gives 1). The same value serves as the
            // row id, the time column and the upload-queue key.
            long milis = System.currentTimeMillis();
            long timestampActual = milis/1000;
            // Date and time come from the same milis value in the default time zone, so the two
            // strings always describe the same instant.
            SimpleDateFormat fechaFormateada = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            String dateFoto = fechaFormateada.format(new Date(milis));
            SimpleDateFormat horaFormateada = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String timeFoto = horaFormateada.format(new Date(milis));
            double lat = 0.0;
            double lon = 0.0;
            float[] latLong = new float[2];
            // getLatLong fills the array with signed decimal degrees and returns false when the
            // EXIF data has no usable GPS tags.
            boolean hasLatLong = ei.getLatLong(latLong);
            Log.i("Location", "Latitude: " + ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            Log.i("Location", "Longitude: " + ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            if(hasLatLong){
                lat = latLong[0];
                lon = latLong[1];
                Log.i("Location", "Latitude: " + latLong[0]);
                Log.i("Location", "Longitude: " + latLong[1]);
            }else {
                Log.i("Location", "No LatLong");
                // Falls back to the last known location and writes it into the file's EXIF as DMS
                // rationals. degToDMS drops the sign, so the hemisphere is kept only in the N/S
                // and E/W reference tags. With no last location, the coordinates stay 0.0 and the
                // EXIF is left as it was.
                if(Globalvariables.getmLastLocation()!= null){
                    lat = Globalvariables.getmLastLocation().getLatitude();
                    lon = Globalvariables.getmLastLocation().getLongitude();
                    ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, degToDMS(lat));
                    ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, degToDMS(lon));
                    ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
                    ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon < 0 ? "W" : "E");
                    try {
                        ei.saveAttributes();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.i("Photos", "Insert call");
            // The current track id is stored as a long in preferences and narrowed to int for this
            // insert, while the JSON and the upload map below carry the full long as text.
            DataBaseHelperSkitudeGeophotos.getInstance(context).executeInsertQuery(
                    timestampActual,
                    imageFileName,
                    dateFoto,
                    timeFoto,
                    timestampActual,
                    (int) SharedPreferencesHelper.getInstance(context).getLong("currentTrackId", 0),
                    lat,
                    lon,
                    rutafto,
                    context
            );
            // Every value is stored as a string. If a put fails, objectPhoto becomes null and the
            // notification below is still posted, with a null payload.
            JSONObject objectPhoto = new JSONObject();
            try {
                objectPhoto.put("id_resort", String.valueOf(Globalvariables.getIdResort()));
                objectPhoto.put("date", dateFoto);
                objectPhoto.put("time", timeFoto);
                objectPhoto.put("path", rutafto);
                objectPhoto.put("name", imageFileName);
                objectPhoto.put("id_track", "" + SharedPreferencesHelper.getInstance(context).getLong("currentTrackId", 0));
                objectPhoto.put("lat", "" + lat);
                objectPhoto.put("long", "" + lon);
                objectPhoto.put("app_timestamp", "" + timestampActual);
            } catch (JSONException e) {
                Log.i("Photos", "JSONException: " + e);
                e.printStackTrace();
                objectPhoto = null;
            }
            Log.i("Photos", "PostNotification: ");
            //Notify that the photo has been saved locally.
            NotificationCenter.defaultCenter().postNotification(NotificationCenter.NOTIFICATION_IMAGE_SAVED_LOCAL, objectPhoto);

            //upload to server
            HashMap<String, String> hashMapUpload = new HashMap<String, String>();
            // Holds the same fields as the JSON, as a string map for UploadQueue. The operation
            // type is "photo" and the seconds timestamp identifies the entry.
            hashMapUpload.put("id_resort", String.valueOf(Globalvariables.getIdResort()));
            hashMapUpload.put("date", dateFoto);
            hashMapUpload.put("time", timeFoto);
            hashMapUpload.put("path", rutafto);
            hashMapUpload.put("name", imageFileName);
            hashMapUpload.put("id_track", ""+SharedPreferencesHelper.getInstance(context).getLong("currentTrackId", 0));
            hashMapUpload.put("lat", ""+lat);
            hashMapUpload.put("long", ""+lon);
            hashMapUpload.put("app_timestamp", "" + timestampActual);
            Log.i("Photos", "Upload call");
            // Offline, the photo gets only its database row and the local notification; no upload
            // is queued.
            if(Utils.isInternetActive(context)) {
                UploadQueue.getInstance().addOperation(context, "photo", hashMapUpload, "" + timestampActual);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i("Photos", "FileNotFoundException: " + e);
        } catch (IOException e) {
            Log.i("Photos", "IOException: " + e);
            e.printStackTrace();
        }
        return rutafto;
    }
    /**
     * Records only a database row for a video: current date and time, the given location or 0,0
     * when it is null, and ubicacio as the stored path. No file is read or written.
     */
    public static void guardarVideo(Location location,
                                    Context context,
                                    String ubicacio,
                                    String videoName
    )
    {
        long milis = System.currentTimeMillis();
        long timestampActual = milis/1000;
        SimpleDateFormat fechaFormateada = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String dateVideo = fechaFormateada.format(new Date(milis));
        SimpleDateFormat horaFormateada = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String timeVideo = horaFormateada.format(new Date(milis));
        double lat = 0.0;
        double lon = 0.0;

        if(location!= null){
            lat = location.getLatitude();
            lon = location.getLongitude();
        }
        DataBaseHelperSkitudeGeophotos.getInstance(context).executeInsertVideoQuery(
                timestampActual,
                videoName,
                dateVideo,
                timeVideo,
                timestampActual,
                lat,
                lon,
                ubicacio,
                context
        );
    }
/**
 * Decodes the image so that it fits roughly within 1024x1024, then rotates it according to the
 * EXIF orientation. The Uri is opened twice because the bounds pass consumes the first stream.
 * Open and close failures propagate as IOException.
 */
public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri selectedImage, ExifInterface ei) throws IOException{
        int MAX_HEIGHT = 1024;
        int MAX_WIDTH = 1024;

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;


        imageStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap img = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        img = rotateImageIfRequired(img,ei);
        return img;
    }


    /**
     * Starts from the smaller of the two rounded size ratios, then raises it until the decoded
     * pixel count is at most twice the requested area. A 4000x3000 image at 1024 gives ratios 3
     * and 4, picks 3, and 12,000,000/9 is under the 2,097,152 cap, so 3 is kept. A panorama of
     * 8000x1000 gives ratio 1 from its height, but 8,000,000 pixels exceeds the cap, so the loop
     * moves to 2, which leaves 2,000,000. Images within both bounds get 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Despite their names, these hold rounded full ratios of actual size to requested
            // size.
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            if(halfHeight<halfWidth){
                inSampleSize = halfHeight;
            }else{
                inSampleSize = halfWidth;
            }
            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into the memory of the device.
            // Be generous with memory.

            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }


    /**
     * Converts decimal degrees into the EXIF rational form "deg/1,min/1,sec/10000", using the
     * absolute value. For example, 2.5 becomes "2/1,30/1,0/10000".
     */
    private static String degToDMS(double inputDegFloat)
    {
        int floatAccuracy = 10000; //This is the accuracy of the seconds

        double degFloat = Math.abs(inputDegFloat);
        int deg = (int)degFloat;
        double minFloat = 60 * (degFloat - deg);
        int min = (int)minFloat;
        double secFloat = 60 * (minFloat - min);
        // Rounds the seconds to 1/10000. A value that rounds up to 60 is carried into the minutes,
        // and 60 minutes into the degrees.
        secFloat = Math.rint(secFloat*floatAccuracy)/floatAccuracy;

        if(secFloat == 60) {
            min++;
            secFloat = 0;
        }

        if(min == 60) {
            deg++;
            min = 0;
        }

        // Seconds are written as an integer numerator over floatAccuracy to fit the rational
        // format.
        int sec = (int)(secFloat*floatAccuracy);

        return (deg+"/1,"+min+"/1,"+sec+"/"+floatAccuracy);
    }


    /**
     * Reads the EXIF orientation tag, treating a missing tag as normal, and rotates with Glide's
     * TransformationUtils for 90, 180 and 270. Every other value, including the mirrored
     * orientations, returns the bitmap unchanged.
     */
    private static Bitmap rotateImageIfRequired(Bitmap img, ExifInterface ei) throws IOException {


        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return TransformationUtils.rotateImage(img, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return TransformationUtils.rotateImage(img, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return TransformationUtils.rotateImage(img, 270);

            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return img;
        }
    }

    /**
     * Two passes over a filesystem path: read the bounds, pick a sample size with
     * calculateInSampleSize, then decode the pixels with it.
     */
    private static Bitmap getScaledBitmap(String picturePath, int width, int height) {
        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        sizeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, sizeOptions);

        int inSampleSize = calculateInSampleSize(sizeOptions, width, height);

        sizeOptions.inJustDecodeBounds = false;
        sizeOptions.inSampleSize = inSampleSize;

        return BitmapFactory.decodeFile(picturePath, sizeOptions);
    }
}
