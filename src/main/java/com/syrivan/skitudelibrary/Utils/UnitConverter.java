package com.syrivan.skitudelibrary.Utils;

import android.content.res.Resources;

import com.syrivan.skitudelibrary.SkitudeApplication;

/**
 * Unit conversions and distance / speed texts, metric or imperial after the user's setting.
 */
public class UnitConverter {

    private static boolean imperial() {
        SkitudeApplication app = SkitudeApplication.getInstance();
        return app != null && Utils.isModeImperial(app);
    }

    private static String oneDecimal(double value) {
        double rounded = Math.rint(value * 10.0) / 10.0;
        return rounded == Math.rint(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
    }

    /**
     * "850 m" below a kilometre, "1.2 km" above (yards and miles in imperial mode).
     */
    public static String getMetersAndKilometersFromDistance(double metres) {
        if (imperial()) {
            if (metres < 1609.344) {
                return Math.round(metres * 1.0936) + " yards";
            }
            return oneDecimal(metres / 1609.344) + " miles";
        }
        if (metres < 1000) {
            return Math.round(metres) + " m";
        }
        return oneDecimal(metres / 1000.0) + " km";
    }

    /**
     * A height or length always in the small unit: "350 m" (feet in imperial mode).
     */
    public static String getDistanceInMetres(double metres) {
        if (imperial()) {
            return Math.round(metres * 3.2808) + " ft";
        }
        return Math.round(metres) + " m";
    }

    /**
     * Speed given in m/s as "12.5 km/h" (mph in imperial mode).
     */
    public static String getSpeedInKmPerHour(double metresPerSecond) {
        if (imperial()) {
            return oneDecimal(metresPerSecond * 2.23694) + " mph";
        }
        return oneDecimal(metresPerSecond * 3.6) + " km/h";
    }

    public static String celsius2farenheit(double celsius) {
        return String.valueOf(Math.round(celsius * 9.0 / 5.0 + 32.0));
    }

    public static int dpToPx(int dp, Resources res) {
        return Math.round(dp * res.getDisplayMetrics().density);
    }
}
