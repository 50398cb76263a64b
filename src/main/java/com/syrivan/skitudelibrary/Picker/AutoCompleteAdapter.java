/*
 * Autocomplete adapter that starts empty and is filled only by its filter: each query scans a
 * private copy of all resorts, matches case-insensitively against the accent-free name, and
 * replaces the shown list with the matches. Picking a suggestion puts the resort name in the text
 * field.
 */
package com.syrivan.skitudelibrary.Picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

/** Resort suggestions whose name, without accents, contains the typed text. */
public class AutoCompleteAdapter extends ArrayAdapter<ResortProper> {

    private final int layoutResourceId;
    private final ArrayList<ResortProper> allResorts;

    public AutoCompleteAdapter(Context context, int layoutResourceId, ArrayList<ResortProper> resorts) {
        // The displayed list is a separate empty list, so clear and addAll in publishResults never
        // touch allResorts.
        super(context, layoutResourceId, new ArrayList<ResortProper>());
        this.layoutResourceId = layoutResourceId;
        this.allResorts = new ArrayList<>(resorts);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        ResortProper resort = getItem(position);
        ((TextView) row.findViewById(R.id.name_resort)).setText(resort.getName());
        ((TextView) row.findViewById(R.id.subtitle_resort)).setText(resort.getCountry());
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on a worker thread and only reads allResorts, building a new list per
                // query.
                ArrayList<ResortProper> matches = new ArrayList<>();
                // A null constraint yields no suggestions.
                if (constraint != null) {
                    String typed = Utils.removeDiacriticalMarks(constraint.toString()).toLowerCase(Locale.getDefault());
                    for (ResortProper resort : allResorts) {
                        // Falls back to the plain name when no accent-free name is stored; both
                        // sides are lowercased with the default locale before contains, so case
                        // never blocks a match.
                        String name = resort.getNoAccentName() != null ? resort.getNoAccentName() : resort.getName();
                        if (name != null && name.toLowerCase(Locale.getDefault()).contains(typed)) {
                            matches.add(resort);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and replaces the whole shown list before notifying.
                clear();
                if (results.values != null) {
                    addAll((ArrayList<ResortProper>) results.values);
                }
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // AutoCompleteTextView writes this string into the field when a suggestion is
                // picked.
                return ((ResortProper) resultValue).getName();
            }
        };
    }
}
