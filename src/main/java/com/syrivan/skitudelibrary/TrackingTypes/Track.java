/*
 * Holds the running figures of one recorded track as a mutable bean, and lists the SQL steps that
 * add the later columns to the tracks table. Nothing here computes the figures: callers read a
 * value, work out the new one and set it back. The setters check no range and impose no order.
 */
package com.syrivan.skitudelibrary.TrackingTypes;

/** State of the track being recorded; distances and heights in metres, speeds in m/s, times in ms. */
public class Track {

    /** Steps that bring an older tracks table up to date. */
    public static final class Tracks {
        /**
         * Each array holds the statements for one schema step and is named by the two versions it
         * joins. Existing rows get the DEFAULT values; a column without a DEFAULT, such as url
         * here, starts as NULL on every old row.
         */
        public static final String[] UPGRADE_STATEMENT_2_TO_3 = {
                "ALTER TABLE tracks ADD COLUMN url TEXT",
                "ALTER TABLE tracks ADD COLUMN sync INTEGER DEFAULT 0"};
        /**
         * Splits distance and height change into ascending and descending parts. Tracks recorded
         * before this step read 0 in all four columns.
         */
        public static final String[] UPGRADE_STATEMENT_3_TO_4 = {
                "ALTER TABLE tracks ADD COLUMN height_diff_pos REAL DEFAULT 0",
                "ALTER TABLE tracks ADD COLUMN height_diff_neg REAL DEFAULT 0",
                "ALTER TABLE tracks ADD COLUMN distance_pos REAL DEFAULT 0",
                "ALTER TABLE tracks ADD COLUMN distance_neg REAL DEFAULT 0"};
        /**
         * Height extremes and mean inclines. Older rows read 0, which cannot be told apart from a
         * real 0 m height.
         */
        public static final String[] UPGRADE_STATEMENT_4_TO_5 = {
                "ALTER TABLE tracks ADD COLUMN max_height REAL DEFAULT 0",
                "ALTER TABLE tracks ADD COLUMN min_height REAL DEFAULT 0",
                "ALTER TABLE tracks ADD COLUMN mean_incline_ascend REAL DEFAULT 0",
                "ALTER TABLE tracks ADD COLUMN mean_incline_descend REAL DEFAULT 0"};
        /**
         * Counts of drops in each direction, 0 on older rows.
         */
        public static final String[] UPGRADE_STATEMENT_5_TO_6 = {
                "ALTER TABLE tracks ADD COLUMN num_drops_ascend INTEGER DEFAULT 0",
                "ALTER TABLE tracks ADD COLUMN num_drops_descend INTEGER DEFAULT 0"};
        /**
         * Neither column has a DEFAULT, so older tracks have NULL type and NULL resort_id.
         */
        public static final String[] UPGRADE_STATEMENT_6_TO_7 = {
                "ALTER TABLE tracks ADD COLUMN type TEXT",
                "ALTER TABLE tracks ADD COLUMN resort_id INTEGER"};
        /**
         * Both columns start as NULL on existing rows.
         */
        public static final String[] UPGRADE_STATEMENT_7_TO_8 = {
                "ALTER TABLE tracks ADD COLUMN challenge_id INTEGER",
                "ALTER TABLE tracks ADD COLUMN description TEXT"};
    }

    /**
     * Row id in the tracks table; 0 until setTrackId is called.
     */
    private long trackId;
    /**
     * name and url have no setters in this class, so they stay null on a Track made with the
     * default constructor.
     */
    private String name;
    private String url;
    private long timestamp;
    private long duration;
    /**
     * The pos/neg distances are float while the pos/neg height differences below are double; each
     * setter takes the same type as its field.
     */
    private float distance, distance_pos, distance_neg, height_diff, max_speed, mean_speed;
    private double height_diff_pos, height_diff_neg, mean_incline_ascend, mean_incline_descend;
    private double max_height;
    /**
     * Starting at the largest double means that any real altitude compared against it is lower.
     * max_height has no such starting value and begins at 0.
     */
    private double min_height = Double.MAX_VALUE;
    /**
     * 0 until setLastHeight is called, so a caller comparing against it must first know whether a
     * height has been stored.
     */
    private double lastHeight;
    private int num_drops_ascend, num_drops_descend;

    public long getTrackId() { return trackId; }
    public void setTrackId(long trackId) { this.trackId = trackId; }

    public String getName() { return name; }

    public String getUrl() { return url; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }

    public float getDistance() { return distance; }
    public void setDistance(float distance) { this.distance = distance; }

    public float getDistance_pos() { return distance_pos; }
    public void setDistance_pos(float distance_pos) { this.distance_pos = distance_pos; }

    public float getDistance_neg() { return distance_neg; }
    public void setDistance_neg(float distance_neg) { this.distance_neg = distance_neg; }

    public float getHeight_diff() { return height_diff; }
    public void setHeight_diff(float height_diff) { this.height_diff = height_diff; }

    public double getHeight_diff_pos() { return height_diff_pos; }
    public void setHeight_diff_pos(double height_diff_pos) { this.height_diff_pos = height_diff_pos; }

    public double getHeight_diff_neg() { return height_diff_neg; }
    public void setHeight_diff_neg(double height_diff_neg) { this.height_diff_neg = height_diff_neg; }

    public double getMean_incline_ascend() { return mean_incline_ascend; }
    public void setMean_incline_ascend(double mean_incline_ascend) { this.mean_incline_ascend = mean_incline_ascend; }

    public double getMean_incline_descend() { return mean_incline_descend; }
    public void setMean_incline_descend(double mean_incline_descend) { this.mean_incline_descend = mean_incline_descend; }

    public float getMax_speed() { return max_speed; }
    public void setMax_speed(float max_speed) { this.max_speed = max_speed; }

    public float getMean_speed() { return mean_speed; }
    public void setMean_speed(float mean_speed) { this.mean_speed = mean_speed; }

    public double getMax_height() { return max_height; }
    public void setMax_height(double max_height) { this.max_height = max_height; }

    /** Double.MAX_VALUE until the first altitude is seen. */
    public double getMin_height() { return min_height; }
    /**
     * Stores whatever it is given; a caller keeping a running minimum must compare the new value
     * before it calls this.
     */
    public void setMin_height(double min_height) { this.min_height = min_height; }

    public double getLastHeight() { return lastHeight; }
    public void setLastHeight(double lastHeight) { this.lastHeight = lastHeight; }

    /**
     * Plain counters with no bounds check, so any int, negative ones included, is accepted.
     */
    public int getNum_drops_ascend() { return num_drops_ascend; }
    public void setNum_drops_ascend(int num_drops_ascend) { this.num_drops_ascend = num_drops_ascend; }

    public int getNum_drops_descend() { return num_drops_descend; }
    public void setNum_drops_descend(int num_drops_descend) { this.num_drops_descend = num_drops_descend; }
}
