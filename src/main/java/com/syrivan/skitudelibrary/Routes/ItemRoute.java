/*
 * Immutable route entry whose eight values are strings set once by the constructor. Besides time,
 * there is a separate timeInHours text. Nothing is parsed here, so readers must convert any
 * numeric text themselves and treat "-" in time as no value.
 */
package com.syrivan.skitudelibrary.Routes;

/** A route of the routes list; time in minutes or "-", length already formatted. */
public class ItemRoute {

    private String id, ref, name, difficulty, time, type, timeInHours, length;

    public ItemRoute(String id, String ref, String name, String difficulty, String time, String type, String timeInHours, String length) {
        this.id = id;
        this.ref = ref;
        this.name = name;
        this.difficulty = difficulty;
        this.time = time;
        this.type = type;
        this.timeInHours = timeInHours;
        this.length = length;
    }

    public String getId() { return id; }

    public String getRef() { return ref; }

    public String getName() { return name; }

    public String getDifficulty() { return difficulty; }

    public String getTime() { return time; }

    public String getType() { return type; }

    public String getTimeInHours() { return timeInHours; }

    public String getLength() { return length; }
}
