package com.syrivan.skitudelibrary.Picker;

/** A country row of the picker: name, subtitle (resort count) and flag drawable. */
public class ItemPicker {

    private String name;
    private String subtitle;
    private int id;
    private int flag;

    public ItemPicker(String name, String subtitle, int id, int flag) {
        this.name = name;
        this.subtitle = subtitle;
        this.id = id;
        this.flag = flag;
    }

    public String getName() { return name; }

    public String getSubtitle() { return subtitle; }

    public int getId() { return id; }

    public int getFlag() { return flag; }
}
