/*
 * Sorts resorts nearest first. Integer.compare avoids the overflow that subtracting distances
 * could cause, and resorts with unknown distance (Integer.MAX_VALUE) end up last.
 */
package com.syrivan.skitudelibrary.Picker;

import java.util.Comparator;

/** Orders resorts by ascending distance. */
public class ResortProperComparator implements Comparator<ResortProper> {

    @Override
    public int compare(ResortProper a, ResortProper b) {
        return Integer.compare(a.getDistance(), b.getDistance());
    }
}
