/*
 * Builds an AlertDialog list for picking an activity type from the track types database. Rows are
 * read in sort order and sorted by their type column into four groups. Each group that has rows
 * gets a header item with an empty type, followed by its rows. With a trackTypesList argument, the
 * given keys are listed in that order instead, with no headers. Header rows are disabled and have
 * no icon; a tap on any other row passes that ItemTypeRoute to the callback if one is set.
 */
package com.syrivan.skitudelibrary.TrackingActivities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeTrackTypes;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Routes.ItemTypeRoute;
import com.syrivan.skitudelibrary.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Picker of an activity type. Without arguments it lists the track_types rows grouped as winter,
 * other winter, summer and others; with a "trackTypesList" argument it lists those type keys
 * only. The picked type goes to the callback set with setInterface.
 */
public class TrackTypesDialog extends DialogFragment {

    public interface TypeTrackSelectedCallback {
        void onValuesSet(ItemTypeRoute item);
    }

    /**
     * Group codes compared with the type column; GROUP_TITLES is read by the same index, so both
     * arrays must keep the same order and length.
     */
    private static final String[] GROUPS = {"P", "H", "E", "O"};
    private static final int[] GROUP_TITLES = {R.string.LAB_ACTIVITY_WINTER, R.string.LAB_ACTIVITY_OTHERS_WINTER,
            R.string.LAB_ACTIVITY_SUMMER, R.string.LAB_OTHERS};

    /**
     * Set through setInterface; while it is null, a tap only closes the dialog.
     */
    private TypeTrackSelectedCallback callback;

    public void setInterface(TypeTrackSelectedCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final Resources res = context.getResources();
        final String pkg = context.getPackageName();

        // Every group list is created up front, so groups.get on any of the four codes below never
        // returns null.
        HashMap<String, ArrayList<ItemTypeRoute>> groups = new HashMap<>();
        // Holds the layout of every type key, including rows whose group code is not one of the
        // four.
        HashMap<String, String> layouts = new HashMap<>();
        for (String group : GROUPS) {
            groups.put(group, new ArrayList<ItemTypeRoute>());
        }
        try {
            Cursor cursor = DataBaseHelperSkitudeTrackTypes.getInstance(context).getReadableDatabase()
                    .rawQuery(QueryHelper.getTrackTypesQueryOrderBySortorder(), null);
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex("name"));
                String layout = cursor.getString(cursor.getColumnIndex("layout"));
                layouts.put(key, layout);
                // A row whose type column is not P, H, E or O belongs to no group and is not
                // listed, though its layout is still recorded above.
                ArrayList<ItemTypeRoute> group = groups.get(cursor.getString(cursor.getColumnIndex("type")));
                if (group != null) {
                    group.add(new ItemTypeRoute(cursor.getString(cursor.getColumnIndex("_id")),
                            Utils.getTrackTypeTranslated(key, res, pkg), key, layout));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ArrayList<ItemTypeRoute> items = new ArrayList<>();
        ArrayList<String> trackTypesList = getArguments() != null ? getArguments().getStringArrayList("trackTypesList") : null;
        if (trackTypesList != null) {
            for (String key : trackTypesList) {
                // A key missing from the database gets layout "A", and in this mode every item's
                // id is "".
                String layout = layouts.containsKey(key) ? layouts.get(key) : "A";
                items.add(new ItemTypeRoute("", Utils.getTrackTypeTranslated(key, res, pkg), key, layout));
            }
        } else {
            for (int i = 0; i < GROUPS.length; i++) {
                if (!groups.get(GROUPS[i]).isEmpty()) {
                    // A header is marked only by its empty type; isEnabled and getView both test
                    // for that.
                    items.add(new ItemTypeRoute("", getString(GROUP_TITLES[i]), "", ""));
                    items.addAll(groups.get(GROUPS[i]));
                }
            }
        }

        ArrayAdapter<ItemTypeRoute> adapter = new ArrayAdapter<ItemTypeRoute>(context, R.layout.list_item_track_type, items) {
            @Override
            public boolean isEnabled(int position) {
                // Header rows are disabled, so they cannot be tapped.
                return !getItem(position).getType().isEmpty();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView, so the icon's visibility is set on every bind; a recycled
                // header row would otherwise keep its icon hidden.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(context).inflate(R.layout.list_item_track_type, parent, false);
                ItemTypeRoute item = getItem(position);
                ImageView icon = (ImageView) row.findViewById(R.id.image_track_type);
                if (item.getType().isEmpty()) {
                    icon.setVisibility(View.GONE);
                } else {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(Utils.getTrackTypeIcon(item.getType(), res, pkg));
                }
                ((TextView) row.findViewById(R.id.text_track_type)).setText(item.getName());
                return row;
            }
        };

        return new AlertDialog.Builder(context)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position in items, headers included, so items.get maps it
                        // straight back to the tapped entry.
                        if (callback != null) {
                            callback.onValuesSet(items.get(which));
                        }
                    }
                })
                .create();
    }
}
