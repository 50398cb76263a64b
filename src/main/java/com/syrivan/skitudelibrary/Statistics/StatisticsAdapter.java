/*
 * Fills list rows from StatisticsViewItem entries, putting each entry's icon, label and value into
 * three child views. It reuses a recycled row when one is given and otherwise inflates the layout
 * id passed to the constructor.
 */
package com.syrivan.skitudelibrary.Statistics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrivan.skitudelibrary.R;

import java.util.ArrayList;

/** Statistic rows: icon, label and value. */
public class StatisticsAdapter extends ArrayAdapter<StatisticsViewItem> {

    /**
     * The layout inflated for new rows; it must contain the statistic_icon, statistic_label and
     * statistic_value views, or the casts in getView fail.
     */
    private final int layoutResourceId;

    public StatisticsAdapter(Context context, int layoutResourceId, ArrayList<StatisticsViewItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // row is the recycled view, and null means there is nothing to reuse yet.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        StatisticsViewItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.statistic_icon)).setImageResource(item.getIconResId());
        ((TextView) row.findViewById(R.id.statistic_label)).setText(item.getLabelResId());
        ((TextView) row.findViewById(R.id.statistic_value)).setText(item.getValue());
        return row;
    }
}
