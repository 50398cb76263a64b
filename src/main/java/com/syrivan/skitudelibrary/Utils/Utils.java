/*
 * Static helpers used across the library for distances, text formatting, track-type resource
 * lookup, device checks, photo orientation, support emails, opening maps or web links, and the
 * first screen. Most methods are standalone and share no state of their own. distanceWork reads
 * the last known location from Globalvariables, feeds it to distanceBetween and treats its
 * Double.MAX_VALUE result as "no distance". goToFirstScreen reads the selected resort from
 * Globalvariables to choose which fragment to show.
 */
package com.syrivan.skitudelibrary.Utils;

import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.R;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Miscellaneous collection of utility methods.
 */
public class Utils {

    /**
     * @return Random secure long
     */
    public static long generateSecureRandom() {
        // Builds a 130-bit random number and renders it in base 32, then returns that string's
        // hashCode widened to long, so the value always lies within the int range.
        SecureRandom random = new SecureRandom();
        return new BigInteger(130, random).toString(32).hashCode();
    }


    /**
     * Great-circle distance between two coordinates in degrees, using the spherical law of
     * cosines. It returns Double.MAX_VALUE as a sentinel when any coordinate is exactly 0, so
     * points on the equator or prime meridian are treated as unknown.
     */
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {

        double distance;
        if (lat1 != 0 && lon1 != 0 && lat2 != 0 && lon2 != 0) {
            // Only latitudes are converted up front; the longitudes enter the formula only as a
            // difference, which is converted to radians inline.
            lat1 = lat1 * Math.PI / 180;
            lat2 = lat2 * Math.PI / 180;

            // The central angle from acos is multiplied by the constant to give the length that
            // callers treat as metres; for identical points the acos argument is 1 and the result
            // is 0.
            double d = Math.acos(Math.sin(lat1) * Math.sin(lat2) +
                    Math.cos(lat1) * Math.cos(lat2) *
                            Math.cos((lon2 - lon1) * Math.PI / 180)) * 6370693.48565;

            distance = d;

        } else {
            distance = Double.MAX_VALUE;
        }

        return distance;
    }


    /**
     * Null gives "", otherwise the text is trimmed and its first character upper-cased with the US
     * locale, e.g. "  ski lift " becomes "Ski lift"; a blank string comes back as "".
     */
    public static String makeFirstLetterUpperCase(String textin) {
        String textout;
        if (textin == null) {
            textout = "";
        } else {
            textout = textin.trim();
            if (textout.length() >= 1) {
                textout = textout.substring(0, 1).toUpperCase(Locale.US) + textout.substring(1);
            }
        }

        return textout;
    }

    /**
     * Uses globalvariables of actual location to calculate the distance between actual location and point given.
     *
     * @param pLat is the latitude of point.
     * @param pLon is the longitude of point.
     * @return Total distance formatted in readable string.
     */
    public static String distanceWork(double pLat, double pLon) {

        String distanciaText;

        // These stay 0 when no location is known, which makes distanceBetween return its MAX_VALUE
        // sentinel and this method return "".
        double mylat = 0;
        double mylon = 0;
        
        Location myLocation = Globalvariables.getmLastLocation();

        if (myLocation != null) {
            mylat = myLocation.getLatitude();
            mylon = myLocation.getLongitude();
        }

        double distanciaMetres = distanceBetween(pLat, pLon, mylat, mylon);
        if (distanciaMetres == Double.MAX_VALUE) {
            distanciaText = "";
        } else {
            distanciaText = UnitConverter.getMetersAndKilometersFromDistance(distanciaMetres);
        }

        return distanciaText;
    }

    /**
     * Checks on app settings if the units must be shown on imperial or metric.
     */
    public static boolean isModeImperial(Context context) {

        String UnitatsMesura;
        boolean DialogModeMetric = false;

        //////////// load actual values
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        UnitatsMesura = sharedPref.getString("UnitatsMesura", "metric");

        if (UnitatsMesura.equals("imperial")) {
            DialogModeMetric = true;
        } else if (UnitatsMesura.equals("metric")) {
            DialogModeMetric = false;
        }

        return DialogModeMetric;
    }

    /**
     * Maps a track type code to a localized label. "all" looks up string LAB_ALL; "untagged",
     * null, the text "null" and "" give LAB_OTHERS; any other code looks up TRACK_TYPE_ plus the
     * code upper-cased with the default locale, e.g. "slope" becomes TRACK_TYPE_SLOPE.
     */
    public static String getTrackTypeTranslated(String typeInput, Resources resources, String PACKAGE_NAME) {
        String typeOutput;

        if (typeInput != null && !typeInput.equals("null") && !typeInput.isEmpty()) {

            if (typeInput.equals("all")) {
                typeOutput = resources.getString(resources.getIdentifier("LAB_" + typeInput.toUpperCase(Locale.getDefault()), "string", PACKAGE_NAME));
            } else if (typeInput.equals("untagged")) {
                typeOutput = resources.getString(R.string.LAB_OTHERS);
            } else {
                // Kept when the lookup below fails: getIdentifier returns 0 for an unknown name,
                // getString(0) throws NotFoundException, and the catch leaves "-" in place.
                typeOutput = "-";

                try {
                    typeOutput = resources.getString(resources.getIdentifier("TRACK_TYPE_" + typeInput.toUpperCase(Locale.getDefault()), "string", PACKAGE_NAME));
                } catch (Resources.NotFoundException error) {
                }
            }
        } else {
            typeOutput = resources.getString(R.string.LAB_OTHERS);
        }

        return typeOutput;
    }


    /**
     * Returns the drawable id for "icon_bar_" plus the raw type, unchanged in case, or 0 when no
     * such drawable exists, so callers must handle 0.
     */
    public static int getTrackTypeIcon(String typeInput, Resources resources, String PACKAGE_NAME) {
        int typeOutput;
        typeOutput = resources.getIdentifier("icon_bar_" + typeInput, "drawable", PACKAGE_NAME);
        return typeOutput;
    }


    /**
     * Joins the elements with a comma after each one, trailing comma included: {"a","b"} gives
     * "a,b," and an empty array gives "".
     */
    public static String stringArrayToString(String[] strArr) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < strArr.length; ++i) {
            result.append(strArr[i]);
            result.append(",");
        }
        String mynewstring = result.toString();
        return mynewstring;
    }

    /**
     * check if service is running
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        // Matches by fully qualified class name against the services that ActivityManager reports
        // as running, with no limit on how many are listed.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * True only when there is an active network of type Wi-Fi or mobile; other network types or no
     * active network give false. The network's connected state is not consulted.
     */
    public static boolean isInternetActive(Context mContext) {

        boolean result;

        try {
            ConnectivityManager cm = (ConnectivityManager)
                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) {

                result = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    result = true;
                }
            } else {
                result = false;
            }

        } catch (NullPointerException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Gets the Exif data from a photo and returns the orientation as "horizontal" or "vertical".
     * Normal - horizontal
     * ROTATE_90 - vertical
     * ROTATE_180 - horizontal
     * ROTATE_270 - vertical
     *
     * @param path path of the image file
     * @return "horizontal" or "vertical"; "horizontal" when the file can't be read
     */
    public static String getExifOrientation(String path) {

        String result;

        try {
            ExifInterface exif = new ExifInterface(path);

            // A missing orientation tag reads as ORIENTATION_UNDEFINED and, like the mirrored and
            // transposed values, falls to the default "horizontal".
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    result = "horizontal";  //0 degrees - no need to rotate - still image is in horizontal state
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = "vertical";
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = "horizontal"; //180 degrees - rotation - still image is in horizontal state
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = "vertical";
                    break;
                default:
                    result = "horizontal";
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
            result = "horizontal";
        }

        return result;
    }


    /**
     * Returns the locale configured in the app resources.
     */
    public static String getLang(Context mContext) {
        return mContext.getResources().getString(R.string.locale);
    }


    /**
     * Builds a diagnostic footer for support emails: a separator, the app name and version, the
     * Android release, the device manufacturer, model and product, the language, the pin code if
     * it is non-empty, and the start of the server key.
     */
    public static String getEmailBody(Context mContext, String PinCode, String SERVER_KEY) {

        String body = " " +
                "\n-----------\n";

        try {
            // If the package lookup fails, the app name and version line is left out and the rest
            // of the body is still built.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            body += mContext.getString(R.string.legal_name) + " " + pInfo.versionName + "\n";
        } catch (PackageManager.NameNotFoundException e) {
        }

        body += "Android " + android.os.Build.VERSION.RELEASE + "\n";
        body += Build.MANUFACTURER + ", " + android.os.Build.MODEL + ", " + android.os.Build.PRODUCT + "\n";
        body += Locale.getDefault().getLanguage() + "\n";
        if (!PinCode.isEmpty())
            body += PinCode + "\n";
        // Only the first 20 characters of a non-empty key are included, so a key is expected to be
        // at least 20 characters long.
        if (!SERVER_KEY.isEmpty())
            body += SERVER_KEY.subSequence(0, 20) + "...\n";
        return body;
    }


    /**
     * Starts turn-by-turn navigation in Google Maps when it is installed, otherwise opens its
     * store page. destinationPlace is appended to the URI as is, so any encoding is left to the
     * caller.
     */
    public static void openGoogleNavigator(Context mContext, String destinationPlace) {
        Uri uri;

        if (isGoogleMapsInstalled(mContext)) {
            uri = Uri.parse("google.navigation:q=" + destinationPlace);
            Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
            // NEW_TASK lets this start from a non-Activity context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        } else {

            Intent inStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
            inStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            mContext.startActivity(inStore);
        }
    }


    public static boolean isGoogleMapsInstalled(Context mContext) {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which is
            // the "not installed" answer.
            mContext.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    public static String getPackageName(Context mContext) {
        return mContext.getPackageName();
    }


    /**
     * NFD decomposition splits accented letters into a base letter plus combining marks, and the
     * regex then drops the marks, e.g. "café" becomes "cafe".
     */
    public static String removeDiacriticalMarks(String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }


    /**
     * Form-style encoding, so a space becomes "+". UTF-8 is a charset every Java runtime must
     * support, so the rethrow is not expected in practice.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("URLEncoder.encode() failed for " + s);
        }
    }


    /**
     * Opens the URL in a Custom Tab with the primary colour toolbar, a share item and slide
     * animations. Failures are shown in an AlertDialog, so mContext must be an Activity for the
     * dialog to display.
     */
    public static void startChromeActivity(String url, final Context mContext) {



            try {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(ContextCompat.getColor(mContext, R.color.primary_color));

                // Default share action in the menu
                builder.addDefaultShareMenuItem();
                builder.setStartAnimations(mContext, R.anim.slide_in_right, R.anim.slide_out_left);
                builder.setExitAnimations(mContext, R.anim.slide_in_left, R.anim.slide_out_right);

                CustomTabsIntent customTabsIntent = builder.build();

                //Open custom tab
                customTabsIntent.launchUrl(mContext, Uri.parse(url));

            }catch (SecurityException securityException) {
                    //Alibaba com.alibaba.intl.android.apps.poseidon
                if (!TextUtils.isEmpty(securityException.getMessage())) {
                    // A dialog appears only when the message names one of these two package ids;
                    // any other SecurityException is dropped silently.
                    if (securityException.getMessage().contains("com.alibaba.intl.android.apps.poseidon") ||
                            securityException.getMessage().contains("com.alibaba.aliexpresshd")) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("Error opening link")
                                .setMessage("The Alibaba / Aliexpress app installed on your device is stopping links from being opened")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            } catch (Exception e) {
                // Any other failure, such as no app able to handle the URI, is shown with the
                // exception message as the dialog text.
                new AlertDialog.Builder(mContext)
                        .setTitle("Error opening link")
                        .setMessage(e.getMessage())
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();

                            }
                        })
                        .show();
            }


    }

    /**
     *
     * Replaces the main container with the first screen, or with the resort selector
     * in a multi-station app when no resort has been chosen yet.
     */
    public static void goToFirstScreen(FragmentManager fragmentManager, Context mContext){
        // Fragment class names come from string resources, and Fragment.instantiate needs them to
        // be fully qualified.
        final Resources res = mContext.getResources();


        //check if has multistation



        String fragmentToGo = res.getString(R.string.first_screen);

        // In a multi-station build, resort id 0 means no resort has been chosen yet, so the resort
        // selector replaces the normal first screen.
        if(Boolean.parseBoolean(res.getString(R.string.isMultiStation))) {
            if(Globalvariables.getIdResort()==0){
            fragmentToGo = res.getString(R.string.resort_selector);
            }
        }

        // Reuses a fragment already registered under the "fragment" plus class name tag, the same
        // tag the replace below uses, so repeated calls do not build a new instance.
        Fragment fragment =
                fragmentManager.findFragmentByTag(
                        "fragment" + fragmentToGo);
        if (fragment == null) {
            fragment =
                    Fragment.instantiate(
                            mContext, fragmentToGo);
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.main_container, fragment, "fragment" + fragmentToGo);
        // commit is asynchronous, and, as FragmentManager documents, it throws
        // IllegalStateException if called after the activity state has been saved.
        ft.commit();



    }

    /** Closes a stream if it is open, printing rather than throwing a failure to close. */
    public static void closeQuietly(Closeable closeable) {
        // A null argument is a no-op, so callers can pass streams that may never have been opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
