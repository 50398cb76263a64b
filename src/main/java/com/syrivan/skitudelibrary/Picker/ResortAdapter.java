/*
 * Binds a list of ResortProper to list_item_resort rows. The static bindResort fills the name and
 * avatar part that ResortFavsAdapter also uses, and getView adds the distance subtitle. Avatars
 * load through Glide with a placeholder.
 */
package com.syrivan.skitudelibrary.Picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Utils.UnitConverter;

import java.util.List;

/** Resort rows: avatar, name and distance (hidden when unknown). */
public class ResortAdapter extends ArrayAdapter<ResortProper> {

    public ResortAdapter(Context context, List<ResortProper> resorts) {
        super(context, R.layout.list_item_resort, resorts);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_resort, parent, false);
        }
        ResortProper resort = getItem(position);
        bindResort(getContext(), row, resort);
        TextView subtitle = (TextView) row.findViewById(R.id.subtitle_resort);
        // Integer.MAX_VALUE marks an unknown distance, so the subtitle is hidden. The other branch
        // must set VISIBLE again because a recycled row may have been hidden for a different
        // resort.
        if (resort.getDistance() == Integer.MAX_VALUE) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            // The distance in metres goes to UnitConverter, which turns it into the display text.
            subtitle.setText(UnitConverter.getMetersAndKilometersFromDistance(resort.getDistance()));
        }
        return row;
    }

    /** Fills the name and avatar views of a resort row. */
    static void bindResort(Context context, View row, ResortProper resort) {
        ((TextView) row.findViewById(R.id.name_resort)).setText(resort.getName());
        ImageView avatar = (ImageView) row.findViewById(R.id.avatar_resort);
        // A null URL and an empty URL both count as no avatar.
        if (resort.getUrlAvatar() != null && !resort.getUrlAvatar().isEmpty()) {
            Glide.with(context).load(resort.getUrlAvatar()).placeholder(R.drawable.resource_placeholder).into(avatar);
        } else {
            // Clearing cancels any Glide load still pending on a recycled view, so an earlier
            // resort's image cannot land on this row after the placeholder is set.
            Glide.clear(avatar);
            avatar.setImageResource(R.drawable.resource_placeholder);
        }
    }
}
