/*
 * Binds each POI in a list to a row. The row shows the POI's name, a description built from its
 * type, difficulty and distance, a highlight background, an optional closed marker and an icon.
 * The constructor keeps the caller's list and resolves the distance separator once.
 * onCreateViewHolder inflates a row and caches its child views in POIViewHolder, and
 * onBindViewHolder fills those views from the POI at that index.
 */
package com.syrivan.skitudelibrary.POIs;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

class POIsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Resources res;
    /**
     * Separator placed between the description and the distance. It holds a single space only
     * until the constructor replaces it with the localized distance word, padded by a space on
     * each side.
     */
    protected String atString = " ";

    private Context context;

    /**
     * The same list object the caller passed, not a copy, so clear() and the caller's own changes
     * act on both.
     */
    private ArrayList<ItemPOI> POIList;

    POIsAdapter(Context context, ArrayList<ItemPOI> pois) {
        this.context = context;
        this.res= context.getResources();
        this.POIList = pois;

        atString = " " + context.getString(R.string.AT_DISTANCE) + " ";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater
                .from(viewGroup.getContext()).inflate(R.layout.list_item_poi, viewGroup, false);
        return new POIViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        ItemPOI itemPoi = POIList.get(i);

        String name = itemPoi.getName();
        // A POI with an empty name shows its type instead.
        if (name.isEmpty())
            name = itemPoi.getType();
        ((POIViewHolder) viewHolder).name_entry.setText(name);

        // Highlighted POIs (flag 1) get the promo background. Every other value sets the normal
        // one, which a recycled row needs in order to drop an earlier highlight.
        if (itemPoi.getDestacado() == 1) {
            ((POIViewHolder) viewHolder).fons.setBackgroundResource(R.color.background_promo);
        } else {
            ((POIViewHolder) viewHolder).fons.setBackgroundResource(R.color.skitude_background);
        }

        // Open/closed marking applies only when the has_navigator resource reads "true" and the
        // global opening-state flag is on. State 0 hides the arrow and shows the closed overlay;
        // any other state shows the arrow and removes the overlay from the layout.
        if(Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator))
                &&Globalvariables.isConsiderOpeningState()) {
            int state = itemPoi.getState();
            if (state == 0) {
                ((POIViewHolder) viewHolder).arrow.setVisibility(View.INVISIBLE);
                ((POIViewHolder) viewHolder).state_closed_overlap.setVisibility(View.VISIBLE);
            } else {
                ((POIViewHolder) viewHolder).arrow.setVisibility(View.VISIBLE);
                ((POIViewHolder) viewHolder).state_closed_overlap.setVisibility(View.GONE);
            }
        }

        String desc = "";

        String type = itemPoi.getType();

        if (type != null) {
            desc += type;
        }
        String diff = itemPoi.getDifficulty();
        String text = "";
        if(diff!=null){

            // Each difficulty key maps to the next label up: novice shows easy, easy shows
            // intermediate, intermediate shows hard, and advanced and expert both show very hard.
            // Freeride shows its own label, and unknown keys leave text empty.
            if(diff.equals("novice")){
                text = context.getResources().getString(R.string.SN_L_easy);
            } else if(diff.equals("easy")){
                text = context.getResources().getString(R.string.SN_L_intermediate);
            } else if(diff.equals("intermediate")){
                text = context.getResources().getString(R.string.SN_L_hard);
            } else if(diff.equals("freeride")){
                text = context.getResources().getString(R.string.freeride);
            } else if(diff.equals("advanced")||diff.equals("expert")){
                text = context.getResources().getString(R.string.SN_L_very_hard);
            }
            // A matched difficulty replaces the type text instead of adding to it, so such a row
            // reads as its difficulty label, followed by the distance if there is one.
            if(!text.isEmpty())
                desc = String.format(context.getString(R.string.LAB_SLOPE_DIFFICULTY_ANDROID),text );
        }


        String distance = itemPoi.getDistanceText();

        if (distance != null) {
            desc += atString + itemPoi.getDistanceText().trim();
        }
        // Lowercases the whole text and capitalizes its first letter, e.g. "BLUE RUN" becomes
        // "Blue run"; a one-character text is left as it is.
        if (!desc.isEmpty() && desc.length() >= 2) {
            desc = desc.toLowerCase();
            desc = Character.toUpperCase(desc.charAt(0)) + desc.substring(1);
        }


        // Guards row layouts that have no description view.
        if (((POIViewHolder) viewHolder).desc_entry != null) {
            ((POIViewHolder) viewHolder).desc_entry.setText(desc);
        }

        String thumb = itemPoi.getThumb();

        // A non-empty thumbnail URL is loaded by Glide, with the error drawable shown both while
        // loading and on failure.
        if (thumb != null && !thumb.isEmpty()) {

            Glide.with(context).load(thumb).placeholder(R.drawable.resource_eventerror)
                    .error(R.drawable.resource_eventerror)
                    .into(((POIViewHolder) viewHolder).icon_entry);

        } else {
            // Cancels any load still pending on this recycled ImageView, so it cannot later
            // overwrite the type icon set next.
            Glide.clear(((POIViewHolder) viewHolder).icon_entry);
            ((POIViewHolder) viewHolder).icon_entry.setImageResource(itemPoi.getTypeResource());
        }

    }

    @Override
    public int getItemCount() {
        return POIList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same view type, so any row can be recycled for any POI.
        return super.getItemViewType(position);
    }

    /**
     * Empties the caller's list too, since the list is shared.
     */
    @SuppressWarnings("unused")
    public void clear() {
        POIList.clear();
    }

    /**
     * Looks each child view up once per inflated row, so binds don't repeat findViewById.
     */
    private class POIViewHolder extends RecyclerView.ViewHolder {
        ImageView icon_entry;
        ImageView state_closed_overlap;
        TextView name_entry, desc_entry;
        RelativeLayout fons;
        ImageView arrow;
        private POIViewHolder(View itemView) {
            super(itemView);

            icon_entry = (ImageView) itemView.findViewById(R.id.icon_entry);
            state_closed_overlap= (ImageView) itemView.findViewById(R.id.state_closed_overlap);
            name_entry = (TextView) itemView.findViewById(R.id.name_entry);
            desc_entry = (TextView) itemView.findViewById(R.id.desc_entry);
            fons=(RelativeLayout)itemView.findViewById(R.id.fons_poi);
            arrow=(ImageView)itemView.findViewById(R.id.fletxa);
        }
    }

    /**
     * Returns the POI behind a row; position must be within 0 to getItemCount() - 1.
     */
    public ItemPOI getItemAtPosition(int position) {
        return POIList.get(position);
    }
}
