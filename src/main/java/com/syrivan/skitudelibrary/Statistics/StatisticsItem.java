/*
 * Holds one statistics record parsed from a JSON object, tagged with a source type the caller
 * passes, such as APP_STATISTICS or SKITUDE_STATISTICS. The constructor reads every field with
 * opt* calls, so a missing key never throws. Missing numbers fall back to 0, a missing season to
 * "0" and a missing activity type to "". The getters return the parsed values unchanged.
 */
package com.syrivan.skitudelibrary.Statistics;

import org.json.JSONObject;

/** One statistics entry of the user (per type, season, activity and resort); times in ms, lengths in metres. */
public class StatisticsItem {

    /**
     * Tag values a caller can pass as statisticsType to tell the two statistics sources apart.
     */
    public static final String APP_STATISTICS = "app_statistics";
    public static final String SKITUDE_STATISTICS = "skitude_statistics";

    private String statisticsType, seasonId, activityType;
    private int resortId, tracksDifferent, daysDifferent;
    private long timeTotal, timeMean;
    private double distanceTotal, distanceMean, speedMax, speedMean;
    private int heightMax, heightMin, ascentTotal, ascentMean, descentTotal, descentMean, distanceAscentTotal, distanceDescentTotal;

    public StatisticsItem(JSONObject stat, String statisticsType) {
        this.statisticsType = statisticsType;
        // A missing season_id gives "0" rather than null, so season comparisons never meet a null.
        seasonId = stat.optString("season_id", "0");
        activityType = stat.optString("activity_type", "");
        // optInt with no fallback returns 0 when the key is absent, and a numeric string such as
        // "12" is converted to 12.
        resortId = stat.optInt("resort_id");
        tracksDifferent = stat.optInt("tracks_different");
        daysDifferent = stat.optInt("days_different");
        // optLong gives 0 when absent; a time_total of 3600000 means one hour in ms.
        timeTotal = stat.optLong("time_total");
        timeMean = stat.optLong("time_mean");
        // The explicit fallback of 0 makes an absent distance or speed read as 0.0; optDouble with
        // no fallback would give NaN.
        distanceTotal = stat.optDouble("distance_total", 0);
        distanceMean = stat.optDouble("distance_mean", 0);
        speedMax = stat.optDouble("speed_max", 0);
        speedMean = stat.optDouble("speed_mean", 0);
        // Heights, ascents and descents are read as int, so a JSON value of 12.7 is truncated to
        // 12.
        heightMax = stat.optInt("height_max");
        heightMin = stat.optInt("height_min");
        ascentTotal = stat.optInt("ascent_total");
        ascentMean = stat.optInt("ascent_mean");
        descentTotal = stat.optInt("descent_total");
        descentMean = stat.optInt("descent_mean");
        distanceAscentTotal = stat.optInt("distance_ascent_total");
        distanceDescentTotal = stat.optInt("distance_descent_total");
    }

    public String getStatisticsType() { return statisticsType; }

    public String getSeasonId() { return seasonId; }

    public String getActivityType() { return activityType; }

    public int getResortId() { return resortId; }

    public int getTracksDifferent() { return tracksDifferent; }

    public int getDaysDifferent() { return daysDifferent; }

    public long getTimeTotal() { return timeTotal; }

    public long getTimeMean() { return timeMean; }

    public double getDistanceTotal() { return distanceTotal; }

    public double getDistanceMean() { return distanceMean; }

    public double getSpeedMax() { return speedMax; }

    public double getSpeedMean() { return speedMean; }

    public int getHeightMax() { return heightMax; }

    public int getHeightMin() { return heightMin; }

    public int getAscentTotal() { return ascentTotal; }

    public int getAscentMean() { return ascentMean; }

    public int getDescentTotal() { return descentTotal; }

    public int getDescentMean() { return descentMean; }

    public int getDistanceAscentTotal() { return distanceAscentTotal; }

    public int getDistanceDescentTotal() { return distanceDescentTotal; }
}
