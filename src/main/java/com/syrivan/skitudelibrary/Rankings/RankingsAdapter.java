/*
 * ListView adapter for a leaderboard kept in its own list of JSON rows. setData replaces the rows
 * together with the stats type that decides how values are formatted. Each row's bar is scaled
 * against the first row's value. The static formatValue and loadAvatar are shared with
 * NewRankingsAdapter.
 */
package com.syrivan.skitudelibrary.Rankings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Utils.UnitConverter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Leaderboard rows: position, avatar, user name, value and a bar relative to the leader. */
public class RankingsAdapter extends BaseAdapter {

    private final Context context;
    private final int layoutResourceId;
    private final ArrayList<JSONObject> rows = new ArrayList<>();
    /**
     * Value type passed to formatValue. The empty default formats values as distances.
     */
    private String statsParam = "";

    public RankingsAdapter(Context context, int layoutResourceId) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    /**
     * Replaces every row and the stats type in one step, then notifies so the ListView redraws.
     */
    public void setData(JSONArray ranking, String statsParam) {
        rows.clear();
        for (int i = 0; i < ranking.length(); i++) {
            rows.add(ranking.optJSONObject(i));
        }
        this.statsParam = statsParam;
        notifyDataSetChanged();
    }

    public JSONObject getObject(int position) {
        return rows.get(position);
    }

    /**
     * Unlike setData, clear does not notify, so the caller must call notifyDataSetChanged for the
     * list to show the change.
     */
    public void clear() {
        rows.clear();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they do not stay with a row across setData.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
        }
        JSONObject item = rows.get(position);
        ((TextView) row.findViewById(R.id.position)).setText(item.optString("position", String.valueOf(position + 1)));
        ((TextView) row.findViewById(R.id.name)).setText(item.optString("username"));
        ((TextView) row.findViewById(R.id.textViewDada)).setText(formatValue(statsParam, item.optString("value", "0")));
        ProgressBar bar = (ProgressBar) row.findViewById(R.id.progressBar);
        // The first row is taken as the leader and its value becomes the bar maximum. With a
        // leader at 12000 and this row at 3000, the bar is a quarter full. Both values are cast to
        // int, which drops any decimals.
        bar.setMax((int) rows.get(0).optDouble("value", 0));
        bar.setProgress((int) item.optDouble("value", 0));
        bar.setVisibility(View.VISIBLE);
        loadAvatar(context, item.optString("avatar"), (ImageView) row.findViewById(R.id.profile_image));
        return row;
    }

    /** A ranking value shown by its type: distance (the default), drop, time (ms) or as sent. */
    static String formatValue(String type, String value) {
        try {
            // A null, empty or "distance" type all format the value as a distance.
            if (type == null || type.isEmpty() || type.equals("distance")) {
                return UnitConverter.getMetersAndKilometersFromDistance(Double.parseDouble(value));
            } else if (type.equals("drop")) {
                return UnitConverter.getDistanceInMetres(Double.parseDouble(value));
            } else if (type.equals("time")) {
                // Time values are milliseconds. Parsing as double and then casting to long turns
                // "1500.7" into 1500.
                return DateAndTimeHelper.getLongTime((long) Double.parseDouble(value));
            }
        } catch (NumberFormatException e) {
            return value;
        }
        return value;
    }

    static void loadAvatar(Context context, String url, ImageView image) {
        // A null or empty URL shows the profile icon. The icon is also the placeholder and the
        // error image, so a failed load ends on the same picture.
        if (url != null && !url.isEmpty()) {
            Glide.with(context).load(url).placeholder(R.drawable.icon_profile).error(R.drawable.icon_profile).into(image);
        } else {
            Glide.clear(image);
            image.setImageResource(R.drawable.icon_profile);
        }
    }
}
