/*
 * Menu entry whose id, image resource and title are fixed by the constructor; only the public
 * subMenu list can be changed afterwards.
 */
package com.syrivan.skitudelibrary.Menu;

import java.util.ArrayList;

/** A tile of the resort menu, optionally with a submenu. */
public class ResortMenuItem {

    private int id;
    private int imageResource;
    private String title;
    private boolean hasSubmenu;
    public ArrayList<ResortMenuItem> subMenu;

    /**
     * Leaves hasSubmenu false and subMenu null.
     */
    public ResortMenuItem(int id, int imageResource, String title) {
        this.id = id;
        this.imageResource = imageResource;
        this.title = title;
    }

    public ResortMenuItem(int id, int imageResource, String title, boolean hasSubmenu, ArrayList<ResortMenuItem> subMenu) {
        this(id, imageResource, title);
        this.hasSubmenu = hasSubmenu;
        this.subMenu = subMenu;
    }

    public int getId() { return id; }

    public int getImageResource() { return imageResource; }

    public String getTitle() { return title; }

    /**
     * Returns the stored flag only; it is not derived from subMenu, so a caller must still check
     * the list for null.
     */
    public boolean HasSubmenu() { return hasSubmenu; }
}
