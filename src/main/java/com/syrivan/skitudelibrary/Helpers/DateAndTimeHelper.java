/*
 * Formats, parses and compares dates and durations for display and for day and hour checks.
 * Timestamps taken as long are Unix seconds, except the duration formatters, which take
 * milliseconds despite the parameter name. Parsing uses SimpleDateFormat with the default locale.
 * Parse failures are mostly swallowed and replaced by the epoch or an empty result rather than
 * thrown. getDateTimeline relies on getDaysBetween, and isInsideActivationHours relies on
 * parseDate, so changes to those helpers change their callers.
 */
package com.syrivan.skitudelibrary.Helpers;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.syrivan.skitudelibrary.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateAndTimeHelper {

    /**
     * Format codes accepted by getFormattedDate; any other int falls through to its default
     * pattern.
     */
    public static final int    FULL            = 0;
    public static final int    ONLY_DATE       = 1;
    public static final int    FULL_NOTIME     = 2;
    public static final int    ONLY_TIME       = 3;
    public static final int    LONG            = 4;
    public static final int    LONG_WITH_SECONDS         = 5;
    public static final int    ONLY_TIME_WITH_SECONDS    = 6;

    /**
     * Return a string corresponding to the date received, formatted according to the given format type
     *
     * @param d The date
     * @param format The format to return the date
     * @param context Application or activity context
     * @return String in the correct format
     */
    public static String getFormattedDate (Date d, int format, Context context) {
        SimpleDateFormat dateFormat;
        String            result;

        // A Date at the epoch (0 ms) is treated as "no value" and shown as a dash.
        if (d.getTime() == 0) result = "-";
        else {
            String timeFormat = "HH:mm";

            // If the 24-hour check throws, the "HH:mm" default above is kept.
            try {
                if (android.text.format.DateFormat.is24HourFormat(context)) timeFormat = "HH:mm";
                else timeFormat = "hh:mm a";
            } catch (Exception e) {
            }

            switch (format) {
                case FULL:
                    dateFormat = new SimpleDateFormat("EEEE, dd MMM yyyy " + timeFormat, Locale.getDefault());
                    result = dateFormat.format(d);
                    break;

                case FULL_NOTIME:
                    dateFormat = new SimpleDateFormat("EEEE, d MMM yyyy", Locale.getDefault());
                    result = dateFormat.format(d);
                    break;

                case LONG:
                    dateFormat = new SimpleDateFormat("dd MMM yyyy " + timeFormat, Locale.getDefault());
                    result = dateFormat.format(d);
                    break;

                case LONG_WITH_SECONDS:
                    // The seconds variants query the 24-hour setting again outside the try block
                    // and replace the minute-only time pattern chosen above.
                    if (android.text.format.DateFormat.is24HourFormat(context)) timeFormat = "HH:mm:ss";
                    else timeFormat = "hh:mm:ss a";
                    dateFormat = new SimpleDateFormat("dd MMM yyyy " + timeFormat, Locale.getDefault());
                    result = dateFormat.format(d);
                    break;
                case ONLY_TIME:
                    dateFormat = new SimpleDateFormat(timeFormat, Locale.getDefault());
                    result = dateFormat.format(d);
                    break;

                case ONLY_TIME_WITH_SECONDS:
                    if (android.text.format.DateFormat.is24HourFormat(context)) timeFormat = "HH:mm:ss";
                    else timeFormat = "hh:mm:ss a";
                    dateFormat = new SimpleDateFormat(timeFormat, Locale.getDefault());
                    result = dateFormat.format(d);
                    break;

                case ONLY_DATE:
                    dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                    result = dateFormat.format(d);
                    break;

                // Unknown format codes use a slash-separated day, month and year with the weekday
                // and time.
                default:
                    dateFormat = new SimpleDateFormat("EEEE, d/MMM/yyyy " + timeFormat, Locale.getDefault());
                    result = dateFormat.format(d);
                    break;
            }
        }

        return (result);
    }


    public static long getTimestampFromDate (String date) {
        Date d;
        try {
            // The deprecated Date(String) constructor gives a fallback value, or the epoch if it
            // cannot read the text. That fallback survives only when the "dd/M/yyyy" parse below
            // fails.
            d = new Date(date);
        } catch (IllegalArgumentException e) {
            d = new Date(0);
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/M/yyyy", Locale.getDefault());

        try {
            d = dateFormat.parse(date);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        // Dividing and then multiplying by 1000 drops the sub-second part, so 1500 ms becomes 1000
        // ms.
        long timestamp = d.getTime() / 1000;

        return (timestamp * 1000);
    }

    public static long getTimestampFromDateWithTime(String date) {
        Date d;
        try {
            d = new Date(date);
        } catch (IllegalArgumentException e) {
            d = new Date(0);
        }
        long timestamp;

        // Same flow as getTimestampFromDate, but the pattern also requires hours and minutes, for
        // example "05/3/2020 14:30"-style text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/M/yyyy HH:mm", Locale.getDefault());

        try {
            d = dateFormat.parse(date);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        timestamp = d.getTime() / 1000;

        return (timestamp * 1000);
    }
    
    public static String formateDateFromstring(String inputFormat, String outputFormat, String inputDate) {
        Date parsed;
        String outputDate = "";

        // Both formatters use the default locale, so month and day names in either pattern follow
        // the device language.
        SimpleDateFormat df_input = new SimpleDateFormat(inputFormat, Locale.getDefault());
        SimpleDateFormat df_output = new SimpleDateFormat(outputFormat, Locale.getDefault());

        try {
            // On a parse failure the empty string set above is returned instead of throwing.
            parsed = df_input.parse(inputDate);
            outputDate = df_output.format(parsed);

        } catch (ParseException e) {
        }

        return (outputDate);
    }

    public static String getDateTimeline (long timestamp, Context context) {
        // Takes Unix seconds. The long day count is widened to float, so the equality tests below
        // compare whole numbers. For example, 30 hours ago gives 108000000 ms, which is 1 day, so
        // the result is "yesterday".
        float days = DateAndTimeHelper.getDaysBetween(timestamp, System.currentTimeMillis() / 1000);

        if (days == 0.0f) return context.getString(R.string.LAB_NPY_WEATHER_TODAY);
        else if (days == 1.0f) return context.getString(R.string.LAB_YESTERDAY);

        Calendar actCal = Calendar.getInstance(Locale.getDefault());

        actCal.setTimeInMillis(timestamp * 1000);

        // Older or future timestamps are shown as the full weekday, day, month name and year.
        return DateFormat.format("EEEE, dd MMMM yyyy", actCal).toString();
    }

    //RETURN TRUE IF TODAY IS AN AVAILABLE DAY
    public static boolean isAnAvailableDay (String DaysAvailableToAttack) {
        /*
         * Sunday=1;
         * Monday=2;
         * Tuesday=3;
         * Wednesday=4;
         * Thursday=5;
         * Friday=6;
         * Saturday=7;
         */
        boolean isAnAvailableDay =false;
        // An empty list means every day is allowed; the weekday check below can only add a true.
        if (DaysAvailableToAttack.isEmpty()) isAnAvailableDay = true;

        // DAY_OF_WEEK is always 1 to 7, so the switch always sets a two-letter code.
        int DayOfTheWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String actualWeekDay = "";

        switch (DayOfTheWeek) {
            case 1:
                actualWeekDay = "su";
                break;
            case 2:
                actualWeekDay = "mo";
                break;
            case 3:
                actualWeekDay = "tu";
                break;
            case 4:
                actualWeekDay = "we";
                break;
            case 5:
                actualWeekDay = "th";
                break;
            case 6:
                actualWeekDay = "fr";
                break;
            case 7:
                actualWeekDay = "sa";
                break;
        }
        // This is a substring match, so any list containing the code counts, for example "mo,we"
        // on a Monday.
        if (DaysAvailableToAttack.contains(actualWeekDay)) isAnAvailableDay = true;

        return isAnAvailableDay;
    }

    /**
     * Both arguments are Unix seconds. The difference is truncated toward zero into whole 24-hour
     * periods, not calendar days, so 23 hours apart gives 0. The result is negative when unixDate1
     * is later.
     */
    public static long getDaysBetween ( long unixDate1, long unixDate2) {
        long dayCount = 0;

        Calendar calendar1 = Calendar.getInstance(Locale.getDefault());
        calendar1.setTimeInMillis(unixDate1 * 1000);

        Calendar calendar2 = Calendar.getInstance(Locale.getDefault());
        calendar2.setTimeInMillis(unixDate2 * 1000);

        long diff = calendar2.getTimeInMillis() - calendar1.getTimeInMillis();

        dayCount = TimeUnit.MILLISECONDS.toDays(diff);

        return dayCount;
    }

    //IF YOU WANT TO KNOW IF NOW IS INSIDE THE ACTIVATION DAYS
    public static boolean isInsideActivationDays (String StartingDay, String EndingDay , String timeZoneName) {

        long startDayLong, endDayLong;
        try {
            // Both bounds are Unix seconds as decimal text. A non-numeric value throws
            // NumberFormatException, which the catch below turns into false.
            startDayLong = Long.parseLong(StartingDay);
            endDayLong = Long.parseLong(EndingDay);
            Calendar calendar1 = Calendar.getInstance(Locale.getDefault());
            calendar1.setTimeInMillis(startDayLong * 1000);

            Calendar calendar2 = Calendar.getInstance(Locale.getDefault());
            calendar2.setTimeInMillis(endDayLong * 1000);

            Calendar calendar3 = Calendar.getInstance(Locale.getDefault());
            calendar3.setTimeInMillis(System.currentTimeMillis());

            Date x = calendar3.getTime();

            // Both bounds are strict: a time exactly equal to the start or end is outside.
            if (x.after(calendar1.getTime()) && x.before(calendar2.getTime())) {
                Log.i("Geofencing", "IsInsideActivationDays");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("Geofencing", "No IsInsideActivationDays");
        return false;
    }

    //IF YOU WANT TO KNOW IF NOW IS INSIDE THE ACTIVATION HOURS
    public static boolean isInsideActivationHours (String StartingHour,String EndingHour, String timeZone){

        //Get hour
        Calendar c = Calendar.getInstance(Locale.getDefault());
        String hour = "";
        Date date = null;
        Date datecompareOne = null;
        Date datecompareTwo = null;

        // The current local time is rebuilt as "H:m" text without zero padding, for example "9:5".
        // Lenient parsing still reads it as 09:05.
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);

        hour=hours+":"+min;

        //PARSE DATE TO COMPARE
        date = parseDate(hour);
        datecompareOne = parseDate(StartingHour);
        datecompareTwo = parseDate(EndingHour);

        // All three values are parsed from time-only text, so they share the same base day and
        // only the time of day is compared. The bounds are strict, as in isInsideActivationDays.
        if (date.after(datecompareOne) && date.before(datecompareTwo)) {
            Log.i("Geofencing"," isInsideActivationHours");
            return true;

        }else Log.i("Geofencing","NO isInsideActivationHours");
        return false;
    }

    /**
     * Parses "HH:mm" text into a Date on the pattern's base day. Unparseable text yields the epoch
     * Date instead of null, so callers never get null.
     */
    private static Date parseDate (String date){
        final String inputFormat = "HH:mm";
        SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat, Locale.getDefault());
        Date date_to_parse = null;
        try {
        	// The text is parsed twice, once for the log and once for the result; either can throw
        	// into the catch below.
        	Log.i("Geofencing", " Parser: "+inputParser.parse(date));
            date_to_parse=inputParser.parse(date);
        } catch (ParseException e) {
        	Log.i("Geofencing", " ParseException: "+e);
            date_to_parse=new Date(0);
        }
        return date_to_parse;
    }

    /**
     * Return a string of the time given in milliseconds. Format is DDd HHh MMm SSs
     *
     * @param seconds The number of milliseconds to format
     * @return String in the correct format
     */
    public static String getLongTime (Long seconds) {
        String time = "";

        long days, hours, minutes;

        // The input is milliseconds and is reduced to whole seconds first. For example, 90061000
        // ms is 90061 s, which formats as "01d 01h 01m 01s " with a trailing space.
        days = TimeUnit.SECONDS.toDays(seconds / 1000);
        time += String.format("%02d", days) + "d ";

        // Each unit subtracts the larger units already shown, leaving a remainder: 25 total hours
        // minus 1 day times 24 gives 1.
        hours = TimeUnit.SECONDS.toHours(seconds / 1000) - (TimeUnit.SECONDS.toDays(seconds / 1000) * 24);
        time += String.format("%02d", hours) + "h ";

        minutes = TimeUnit.SECONDS.toMinutes(seconds / 1000) - (TimeUnit.SECONDS.toHours(seconds / 1000) * 60);
        time += String.format("%02d", minutes) + "m ";

        // The seconds remainder is stored in the minutes variable before formatting.
        minutes = TimeUnit.SECONDS.toSeconds(seconds / 1000) - TimeUnit.SECONDS.toMinutes(seconds / 1000) * 60;
        time += String.format("%02d", minutes) + "s ";

        return (time);
    }

    /**
     * Return a string of the time given in milliseconds. Format is HHh MMm SSs
     *
     * @param seconds The number of milliseconds to format
     * @return String in the correct format
     */
    public static String getMediumTime(long seconds){
        String time = "";

        long hours, minutes;

        // Hours are not capped at 24, so 90061000 ms gives "25h 01m 01s ".
        hours=TimeUnit.SECONDS.toHours(seconds / 1000);
        time += String.format("%02d", hours) + "h ";

        minutes=TimeUnit.SECONDS.toMinutes(seconds / 1000) - (TimeUnit.SECONDS.toHours(seconds / 1000) * 60);
        time += String.format("%02d", minutes) + "m ";

        minutes = TimeUnit.SECONDS.toSeconds(seconds / 1000) - TimeUnit.SECONDS.toMinutes(seconds / 1000) * 60;
        time += String.format("%02d", minutes) + "s ";

        return (time);
    }

    /**
     * Return a string of the time given in milliseconds. Format is HHh MMm
     *
     * @param seconds The number of milliseconds to format
     * @return String in the correct format
     */
    public static String getShortTime(long seconds){
        String time = "";

        long hours, minutes;

        // Seconds are dropped rather than rounded, so 119 minutes 59 seconds shows as "01h 59m ".
        hours=TimeUnit.SECONDS.toHours(seconds / 1000);
        time += String.format("%02d", hours) + "h ";

        minutes=TimeUnit.SECONDS.toMinutes(seconds / 1000) - (TimeUnit.SECONDS.toHours(seconds / 1000) * 60);
        time += String.format("%02d", minutes) + "m ";

        return (time);
    }

    /**
     * Return a string corresponding to the minutes received. Format is HHh MMm
     *
     * @param min The minutes to format
     * @return String in the correct format
     */
    public static String getTimeInHoursFromMinutes (int min) {
        String time = "";

        int hours, minutes;

        // Integer division and remainder split the minutes, for example 135 into "02h 15m ".
        hours = min / 60;
        minutes = min % 60;

        time += String.format("%02d", hours) + "h ";
        time += String.format("%02d", minutes) + "m ";

        return (time);
    }

    /**
     *   Verify if the string receive have acepted timestamp format
     *
     * @param inputString String to verify
     * @return True or false is the string have a valid timestamp Format
     */
    public static boolean isTimeStampValid(String inputString) {
        // The pattern is built with the default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");

        boolean validTimeStamp = false;
        try {
            // parse(String) reads from the start and ignores trailing text, so a string with a
            // matching prefix also counts as valid.
            format.parse(inputString);
            validTimeStamp = true;
        } catch(ParseException e) {
        }

        return (validTimeStamp);
    }


}
