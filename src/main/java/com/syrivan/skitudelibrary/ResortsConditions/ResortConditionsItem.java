/*
 * Immutable holder of one report row: an icon URL split into a base part and a file part, a key
 * and value pair, and a layout string. All five values are set once in the constructor and are
 * only read afterwards.
 */
package com.syrivan.skitudelibrary.ResortsConditions;

/** One row of the snow or summer report. */
public class ResortConditionsItem {

    private String iconUrlBase;
    private String iconUrlFile;
    private String key;
    private String value;
    private String layout;

    public ResortConditionsItem(String iconUrlBase, String iconUrlFile, String key, String value, String layout) {
        this.iconUrlBase = iconUrlBase;
        this.iconUrlFile = iconUrlFile;
        this.key = key;
        this.value = value;
        this.layout = layout;
    }

    public String getIconUrlBase() { return iconUrlBase; }

    public String getIconUrlFile() { return iconUrlFile; }

    public String getKey() { return key; }

    public String getValue() { return value; }

    public String getLayout() { return layout; }
}
