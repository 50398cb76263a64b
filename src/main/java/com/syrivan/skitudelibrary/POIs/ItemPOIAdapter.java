/*
 * Renders an array of ItemPOI as list rows: a name that falls back to the type, a highlighted
 * background for featured items, an optional closed-state overlay, a description line and an icon.
 * Rows are recycled through a view holder kept in the row tag. The description line is the type,
 * or a formatted difficulty label replacing it, plus an optional distance, then set to sentence
 * case. The icon is loaded from the thumbnail URL with Glide, or else taken from the item's type
 * resource.
 */
package com.syrivan.skitudelibrary.POIs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.R;
import com.bumptech.glide.Glide;

public class ItemPOIAdapter extends ArrayAdapter<ItemPOI> {

	protected Context context;
	protected int layoutResourceId;
	protected ItemPOI data[] = null;
    /**
     * Built once in the constructor as the AT_DISTANCE string with a space on each side, so
     * getView can append distances without extra lookups.
     */
    protected String atString="";

    public ItemPOIAdapter(Context context, int layoutResourceId, ItemPOI[] data) {

        super(context, layoutResourceId, data);

        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        atString=" "+context.getString(R.string.AT_DISTANCE)+" ";
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        ItemPOIHolder holder = null;

        if(row == null)
        {
            // The cast requires the context passed in to be an Activity.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ItemPOIHolder();
            holder.icon_entry = (ImageView)row.findViewById(R.id.icon_entry);
            holder.state_closed_overlap = (ImageView)row.findViewById(R.id.state_closed_overlap);
            holder.name_entry = (TextView)row.findViewById(R.id.name_entry);
            holder.desc_entry = (TextView)row.findViewById(R.id.desc_entry);
            holder.fons = (RelativeLayout)row.findViewById(R.id.fons_poi);
            holder.arrow = (ImageView) row.findViewById(R.id.fletxa);


            // Storing the holder in the tag lets recycled rows skip the findViewById calls.
            row.setTag(holder);
        }
        else
        {
            holder = (ItemPOIHolder)row.getTag();
        }

        ItemPOI item = data[position];

        String name=item.getName();
        // getName() must not return null here, since isEmpty is called on it.
        if (name.isEmpty()){name=item.getType();}

        holder.name_entry.setText(name);

        // Both branches set a background because a recycled row may still carry the previous
        // item's colour; only the value 1 selects the promo colour.
        if (item.getDestacado()==1){
            holder.fons.setBackgroundResource(R.color.background_promo);
        }else {
            holder.fons.setBackgroundResource(R.color.skitude_background);
        }

        // The has_navigator string resource is parsed as a boolean (only "true", in any case,
        // counts); with the global opening-state flag also on, state 0 hides the arrow and shows
        // the closed overlay, and any other state does the reverse.
        if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator))) {
            if (Globalvariables.isConsiderOpeningState()) {
                int state = item.getState();
                if (state == 0) {
                    holder.arrow.setVisibility(View.INVISIBLE);
                    holder.state_closed_overlap.setVisibility(View.VISIBLE);
                }else{
                    holder.arrow.setVisibility(View.VISIBLE);
                    holder.state_closed_overlap.setVisibility(View.GONE);
                }
            }
        }


        String type="";
        String typeText = item.getType();
        if(typeText != null){
            type +=typeText;
        }

        String difficulty="";
        difficulty = item.getDifficulty();
        if(difficulty != null){
            String difficultyText="";
            // Difficulty keys map to labels one step apart, e.g. "novice" uses SN_L_easy and
            // "easy" uses SN_L_intermediate; "advanced" and "expert" share one label.
            if(difficulty.equals("novice")){difficultyText = context.getResources().getString(R.string.SN_L_easy);}
            else if(difficulty.equals("easy")){difficultyText = context.getResources().getString(R.string.SN_L_intermediate);}
            else if(difficulty.equals("intermediate")){difficultyText = context.getResources().getString(R.string.SN_L_hard);}
            else if(difficulty.equals("freeride")){difficultyText = context.getResources().getString(R.string.freeride);}
            else if(difficulty.equals("advanced")||difficulty.equals("expert")){difficultyText = context.getResources().getString(R.string.SN_L_very_hard);}
            // A found label replaces the type text entirely with the formatted difficulty string;
            // unknown difficulty values keep the type.
            if(!difficultyText.isEmpty()){
                type = String.format(context.getString(R.string.LAB_SLOPE_DIFFICULTY_ANDROID), difficultyText);

            }
        }

        String distance=item.getDistanceText();
        if(distance != null){
            // Adds the trimmed distance after atString, e.g. type "Restaurant" and distance " 1.2
            // km " give "Restaurant" + atString + "1.2 km".
            type +=atString+item.getDistanceText().trim();
        }
        // Lowercases everything and then capitalizes the first character, e.g. "SKI SCHOOL"
        // becomes "Ski school"; a one-character string is left unchanged.
        if (!type.isEmpty()) {if (type.length() >= 2) {
            type=type.toLowerCase();
            type = Character.toUpperCase(type.charAt(0)) + type.substring(1);}
        }
        // The row layout may lack a description view, so this null check skips the text.
        if(holder.desc_entry!=null){
            holder.desc_entry.setText(type);
        }

        String thumb=item.getThumb();
        // Glide.clear cancels any load still pending on a recycled ImageView, so an earlier
        // thumbnail cannot land over the type icon set here.
        if(thumb!=null&&!thumb.isEmpty()){
            Glide.with(context).load(thumb).placeholder(R.drawable.resource_eventerror).error(R.drawable.resource_eventerror).into(holder.icon_entry);
        }else{
            Glide.clear(holder.icon_entry);
            holder.icon_entry.setImageResource(item.getTypeResource());
        }


        return row;
    }
    
    /**
     * Caches the row's child views so each getView call only fills in data.
     */
    static class ItemPOIHolder
    {
        ImageView icon_entry;
        ImageView state_closed_overlap;
        TextView name_entry;
        TextView desc_entry;
        RelativeLayout fons;
        ImageView arrow;

    }
}
