/*
 * Binds each ItemPicker of a fixed array to one row of the given layout, filling a flag image, a
 * name and a subtitle. Rows the list hands back are reused, so a layout is inflated only when
 * there is none to recycle.
 */
package com.syrivan.skitudelibrary.Picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrivan.skitudelibrary.R;

/** Country rows of the picker: flag, name and resort count. */
public class ItemPickerAdapter extends ArrayAdapter<ItemPicker> {

    /**
     * The layout is inflated for every new row, so it must contain the flag_country, name_country
     * and subtitle_country views that getView looks up by id.
     */
    private final int layoutResourceId;

    public ItemPickerAdapter(Context context, int layoutResourceId, ItemPicker[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row already holds the layout, so only a null row needs inflating.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        ItemPicker item = getItem(position);
        ((ImageView) row.findViewById(R.id.flag_country)).setImageResource(item.getFlag());
        ((TextView) row.findViewById(R.id.name_country)).setText(item.getName());
        ((TextView) row.findViewById(R.id.subtitle_country)).setText(item.getSubtitle());
        return row;
    }
}
