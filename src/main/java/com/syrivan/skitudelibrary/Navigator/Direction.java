/*
 * Value object for one route stage: display texts, three drawable ids, a state code and an
 * optional flat point list; the list adapter renders it, and only state, points and direction can
 * change later.
 */
package com.syrivan.skitudelibrary.Navigator;

import java.util.ArrayList;

/** One stage of a navigator route. State: 0 done, 1 pending, 2 current. */
public class Direction {

    /**
     * Public, and distance has no getter, so the adapter reads the field directly.
     */
    public String name, type, distance, time;
    private int resPointInici, resPointFinal, typeIcon, state;
    /**
     * Null until setPoints is called; the list given is stored, not copied.
     */
    private ArrayList<Double> points;
    private String direction;

    public Direction(String name, String type, String distance, String time, int resPointInici, int resPointFinal, int typeIcon, int state) {
        this.name = name;
        this.type = type;
        this.distance = distance;
        this.time = time;
        this.resPointInici = resPointInici;
        this.resPointFinal = resPointFinal;
        this.typeIcon = typeIcon;
        this.state = state;
    }

    public String getName() { return name; }

    public String getTime() { return time; }

    public int getResPointInici() { return resPointInici; }

    public int getResPointFinal() { return resPointFinal; }

    public int getTypeIcon() { return typeIcon; }

    public int getState() { return state; }

    /**
     * The adapter greys a stage with 0 and bolds it with 2.
     */
    public void setState(int state) { this.state = state; }

    /** Flat list lat, lon, lat, lon... */
    public ArrayList<Double> getPoints() { return points; }

    public void setPoints(ArrayList<Double> points) { this.points = points; }

    public String getDirection() { return direction; }

    public void setDirection(String direction) { this.direction = direction; }
}
