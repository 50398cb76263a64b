/*
 * List adapter that binds each stage's three icons, its name and a "distance · time" line, styling
 * the row from the stage state.
 */
package com.syrivan.skitudelibrary.Navigator;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Utils.UnitConverter;

/** Navigator stages: start and end markers, type icon, name, distance and time; done stages greyed, the current one bold. */
public class Directions_Adapter extends ArrayAdapter<Direction> {

    private final int layoutResourceId;

    /**
     * ArrayAdapter wraps the array as a fixed-size list, so add and remove on this adapter throw
     * UnsupportedOperationException.
     */
    public Directions_Adapter(Context context, int layoutResourceId, Direction[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        Direction direction = getItem(position);
        ((ImageView) row.findViewById(R.id.nav_point_start)).setImageResource(direction.getResPointInici());
        ((ImageView) row.findViewById(R.id.nav_point_end)).setImageResource(direction.getResPointFinal());
        ((ImageView) row.findViewById(R.id.nav_type_icon)).setImageResource(direction.getTypeIcon());
        TextView name = (TextView) row.findViewById(R.id.nav_name);
        name.setText(direction.getName());
        // Both typefaces and both alpha values are set explicitly because rows are recycled;
        // setting only the special case would leave a reused row bold or faded.
        name.setTypeface(null, direction.getState() == 2 ? Typeface.BOLD : Typeface.NORMAL);
        String distance = "";
        try {
            // A null distance throws NullPointerException and a non-numeric text such as "2 km"
            // throws NumberFormatException; either way the raw field is shown unconverted.
            distance = UnitConverter.getMetersAndKilometersFromDistance(Double.parseDouble(direction.distance));
        } catch (NumberFormatException | NullPointerException e) {
            distance = direction.distance;
        }
        ((TextView) row.findViewById(R.id.nav_distance)).setText(distance + " · " + direction.getTime());
        // State 0 is drawn at 40% opacity; any other state at full opacity.
        row.setAlpha(direction.getState() == 0 ? 0.4f : 1f);
        return row;
    }
}
