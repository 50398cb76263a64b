/*
 * Value that StatisticsAdapter reads to fill one row: a label string resource, already formatted
 * value text, and an icon drawable resource. It has no setters, so the values are fixed at
 * construction.
 */
package com.syrivan.skitudelibrary.Statistics;

/** One shown statistic: label string, value text and icon drawable. */
public class StatisticsViewItem {

    private int labelResId;
    private String value;
    private int iconResId;

    public StatisticsViewItem(int labelResId, String value, int iconResId) {
        this.labelResId = labelResId;
        this.value = value;
        this.iconResId = iconResId;
    }

    public int getLabelResId() { return labelResId; }

    public String getValue() { return value; }

    public int getIconResId() { return iconResId; }
}
