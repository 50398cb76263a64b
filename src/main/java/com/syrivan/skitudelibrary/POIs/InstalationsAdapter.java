/*
 * Extends the POI row adapter: after the base row is built, it swaps in a slope icon by difficulty
 * or a lift icon, a localized lift-type text and a closed overlay.
 */
package com.syrivan.skitudelibrary.POIs;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrivan.skitudelibrary.R;

/** Slope and lift rows with their difficulty or lift icon and their open/closed state. */
public class InstalationsAdapter extends ItemPOIAdapter {

    public InstalationsAdapter(Context context, int layoutResourceId, ItemPOI[] data) {
        super(context, layoutResourceId, data);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // The base class builds or recycles the row first; this method only overrides parts of it.
        row = super.getView(position, row, parent);
        ItemPOI item = data[position];
        Resources res = context.getResources();
        String icon;
        String difficulty = item.getDifficulty();
        if (difficulty != null) {
            String suffix = "";
            // Maps difficulty to an icon suffix; an unlisted value keeps the suffix empty, e.g.
            // "intermediate" gives poi_pistar and "unknown" gives poi_pista.
            if (difficulty.equals("novice")) suffix = "v";
            else if (difficulty.equals("easy")) suffix = "a";
            else if (difficulty.equals("intermediate")) suffix = "r";
            else if (difficulty.equals("freeride")) suffix = "f";
            else if (difficulty.equals("advanced") || difficulty.equals("expert")) suffix = "n";
            icon = "poi_pista" + suffix;
        } else {
            icon = "poi_chair_lift";
        }
        int iconResource = res.getIdentifier(icon, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so a missing icon falls back to
        // poi_piste.
        if (iconResource == 0) {
            iconResource = res.getIdentifier("poi_piste", "drawable", context.getPackageName());
        }
        ((ImageView) row.findViewById(R.id.icon_entry)).setImageResource(iconResource);

        TextView desc = (TextView) row.findViewById(R.id.desc_entry);
        String liftType = item.getLift_type();
        if (desc != null && liftType != null && !liftType.isEmpty()) {
            // lift_type doubles as a string resource name; without a matching resource the raw
            // value is shown.
            int label = res.getIdentifier(liftType, "string", context.getPackageName());
            desc.setText(label != 0 ? res.getString(label) : liftType);
        }
        // Set both ways because rows are recycled; only state 0 shows the overlay.
        row.findViewById(R.id.state_closed_overlap).setVisibility(item.getState() == 0 ? View.VISIBLE : View.GONE);
        return row;
    }
}
