/*
 * Turns each pager position into a new ResortInstalations fragment whose arguments hold the type
 * key and query of the map entry at that position, in the map's insertion order. getCount returns
 * the tab count given by the caller, not the map size.
 */
package com.syrivan.skitudelibrary.POIs;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InstalationsPagerAdapter extends FragmentStatePagerAdapter {

    private LinkedHashMap<String,String> instalations;
    private ArrayList<String> types;
    private int mNumOfTabs;
    private boolean reverseOrder=false;

    public InstalationsPagerAdapter(FragmentManager fm, int NumOfTabs, LinkedHashMap<String,String> instalations, boolean reverseOrder) {
        super(fm);
        mNumOfTabs = NumOfTabs;
        this.instalations=instalations;
        this.reverseOrder=reverseOrder;

        // Keys copied in insertion order, so position N in this list matches the nth value of the
        // map.
        types=new ArrayList<String>();
        for (Map.Entry<String, String> entry : instalations.entrySet())
        {
            types.add(entry.getKey());
        }


    }

    @Override
    public Fragment getItem(int position) {
        String type="";
        String query="";

        try {
            // A list of values is rebuilt on each call to index by position; if position is past
            // the map's end, the exception is caught and the page gets empty type and query
            // strings.
            query= new ArrayList<String>(instalations.values()).get(position);
            type=types.get(position);
        }
        catch(Exception e){

        }

        Bundle bundle = new Bundle();

        bundle.putString("type", type);
        bundle.putString("query", query);
        ResortInstalations resortInstalations=new ResortInstalations();
        resortInstalations.setArguments(bundle);
        return resortInstalations;

    }

    /**
     * Number of pages is the count passed to the constructor, e.g. 3 tabs gives positions 0 to 2.
     */
    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
