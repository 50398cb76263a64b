package com.syrivan.skitudelibrary.Routes;

/** A track/activity type: its key (e.g. "ski") and its layout letter. */
public class ItemTypeRoute {

    private String id, name, type, layout;

    public ItemTypeRoute(String id, String name, String type, String layout) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.layout = layout;
    }

    public String getName() { return name; }

    public String getType() { return type; }

    public String getLayout() { return layout; }
}
