/*
 * Binds a list of routes to RecyclerView rows and turns a tap on a row into a move to a detail
 * screen. Each row shows an icon looked up by name from the route type, the route name, a
 * localized difficulty label, the length and the time. The click handler packs the route's fields
 * and the stored username into a Bundle. It then replaces the main container with a RouteDetail
 * fragment and adds that step to the back stack.
 */
package com.syrivan.skitudelibrary.Routes;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;

import java.util.List;

/** Route rows (type icon, name, difficulty, length, time); a tap opens the route's detail. */
public class RoutessAdapter extends RecyclerView.Adapter<RoutessAdapter.RouteHolder> {

    private final Activity activity;
    /**
     * Stored as passed with no copy, so getItemCount and the row positions follow whatever the
     * caller puts into this list.
     */
    private final List<ItemRoute> routes;

    public RoutessAdapter(Activity activity, List<ItemRoute> routes) {
        this.activity = activity;
        this.routes = routes;
    }

    @Override
    public RouteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        return new RouteHolder(LayoutInflater.from(activity).inflate(R.layout.list_item_route, parent, false));
    }

    @Override
    public void onBindViewHolder(RouteHolder holder, int position) {
        final ItemRoute route = routes.get(position);
        Resources res = activity.getResources();
        // The drawable is resolved by name at runtime: a route type T looks up a drawable named
        // icon_bar_T in this package, and getIdentifier gives 0 when there is none.
        holder.icon.setImageResource(res.getIdentifier("icon_bar_" + route.getType(), "drawable", activity.getPackageName()));
        holder.name.setText(route.getName());
        holder.difficulty.setText(difficultyLabel(res, route.getDifficulty()));
        holder.length.setText(route.getLength());
        holder.time.setText(route.getTimeInHours());
        // A new listener is set on every bind, so a recycled row always opens the route it shows
        // now; the final route captured above is what the listener reads.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                try {
                    // The route id is kept as a String; if it does not parse as a long, the tap
                    // returns early and no fragment opens.
                    bundle.putLong("IDROUTE", Long.parseLong(route.getId()));
                } catch (NumberFormatException e) {
                    return;
                }
                bundle.putString("ref", route.getRef());
                bundle.putString("name", route.getName());
                bundle.putString("difficulty", route.getDifficulty());
                bundle.putString("type", route.getType());
                bundle.putString("time", route.getTimeInHours());
                bundle.putString("length", route.getLength());
                // The username comes from shared preferences, or "" when none is stored.
                bundle.putString("username", SharedPreferencesHelper.getInstance(activity).getString("username", ""));
                RouteDetail fragmentRouteDetail = new RouteDetail();
                fragmentRouteDetail.setArguments(bundle);
                // Because of replace plus addToBackStack(null), Back pops the detail and shows
                // this list again.
                activity.getFragmentManager().beginTransaction()
                        .replace(R.id.main_container, fragmentRouteDetail, "fragmentRouteDetail")
                        .addToBackStack(null).commit();
            }
        });
    }

    /**
     * Maps the raw difficulty keys low, medium, hard and very hard to localized strings. Null or
     * any other value gives the undefined label; for example "Hard" falls to default, because a
     * switch on a String is case-sensitive.
     */
    private static String difficultyLabel(Resources res, String difficulty) {
        if (difficulty == null) return res.getString(R.string.LAB_UNDEFINED);
        switch (difficulty) {
            case "low": return res.getString(R.string.LAB_DIFFICULTY_BAIXA);
            case "medium": return res.getString(R.string.LAB_DIFFICULTY_MITJANA);
            case "hard": return res.getString(R.string.LAB_DIFFICULTY_ALTA);
            case "very hard": return res.getString(R.string.LAB_DIFFICULTY_MOLT_ALTA);
            default: return res.getString(R.string.LAB_UNDEFINED);
        }
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    /**
     * Finds the five child views once per inflated row, so each later bind reuses them instead of
     * searching the view tree again.
     */
    static class RouteHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name, difficulty, length, time;

        RouteHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.route_icon);
            name = (TextView) view.findViewById(R.id.route_name);
            difficulty = (TextView) view.findViewById(R.id.route_difficulty);
            length = (TextView) view.findViewById(R.id.route_length);
            time = (TextView) view.findViewById(R.id.route_time);
        }
    }
}
