/*
 * Shows favourite resorts in the same list_item_resort rows as ResortAdapter. It reuses bindResort
 * for the name and avatar, then puts the resort's country in the subtitle where the distance would
 * go.
 */
package com.syrivan.skitudelibrary.Picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrivan.skitudelibrary.R;

import java.util.ArrayList;

/** Favourite resort rows: avatar, name and country. */
public class ResortFavsAdapter extends ArrayAdapter<ResortProper> {

    public ResortFavsAdapter(Context context, ArrayList<ResortProper> resorts) {
        super(context, R.layout.list_item_resort, resorts);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_resort, parent, false);
        }
        ResortProper resort = getItem(position);
        ResortAdapter.bindResort(getContext(), row, resort);
        ((TextView) row.findViewById(R.id.subtitle_resort)).setText(resort.getCountry());
        return row;
    }
}
