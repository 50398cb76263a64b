/*
 * Fragment that reads up to five forecast rows for the current resort from the real-time database
 * and shows them in a list, each row rendered by the inner adapter. The view is inflated and
 * filled once and then reused, while the activity title is set on every onCreateView. The first
 * forecast row also supplies the provider logo and the page opened when the logo is tapped; with
 * no rows or no logo the logo view is hidden.
 */
package com.syrivan.skitudelibrary.Meteo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.Utils;

import java.util.ArrayList;

/**
 * Weather forecast of the current resort from the real-time database: the current period and
 * the following mornings, with the provider's logo linking to its page.
 */
public class Meteo extends SkitudeFragment {

    /**
     * Row limit passed to getResortMeteo.
     */
    private static final int NUM_FORECASTS = 5;

    /**
     * Cached across onCreateView calls so the layout, the list and the database read happen once
     * per fragment instance.
     */
    private View view;

    public static Meteo newInstance(String title) {
        Meteo meteo = new Meteo();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        meteo.setArguments(bundle);
        return meteo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Raises the inherited checkOutdatedData flag before the superclass's onCreate, so the
        // flag already reads true during that call.
        checkOutdatedData = true;
        super.onCreate(savedInstanceState);
        sendScreenNameToAnalytics("Real Time - Weather");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.meteo, container, false);
            // Final because the click listener below captures it.
            final ArrayList<MeteoItem> forecast = DataBaseHelperSkitudeRTDATA.getInstance(activity).getResortMeteo(NUM_FORECASTS, activity);
            ((TextView) view.findViewById(R.id.meteo_updated)).setText(getString(R.string.LAB_UPDATED) + " " + Globalvariables.getWeatherDateUpdated());
            ((ListView) view.findViewById(R.id.meteo_list)).setAdapter(new MeteoAdapter(forecast));

            ImageView provider = (ImageView) view.findViewById(R.id.meteo_provider);
            // The logo is shown only when the list is non-empty and the first item's image is
            // neither null nor empty; the link also comes from that first item.
            if (!forecast.isEmpty() && forecast.get(0).getProviderImage() != null && !forecast.get(0).getProviderImage().isEmpty()) {
                Glide.with(activity).load(forecast.get(0).getProviderImage()).into(provider);
                provider.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.startChromeActivity(forecast.get(0).getProviderUrl(), activity);
                    }
                });
            } else {
                provider.setVisibility(View.GONE);
            }
        }
        // Runs also when the cached view is returned, so the title is set on each attach; with no
        // arguments or no title key the weather label is used.
        Bundle args = getArguments();
        if (args != null && args.getString("title") != null) {
            activity.setTitle(args.getString("title"));
        } else {
            activity.setTitle(R.string.LAB_WEATHER);
        }
        return view;
    }

    private class MeteoAdapter extends ArrayAdapter<MeteoItem> {

        MeteoAdapter(ArrayList<MeteoItem> items) {
            super(activity, R.layout.list_item_meteo, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row and overwrites every field, so no value from another
            // position stays visible.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.list_item_meteo, parent, false);
            MeteoItem item = getItem(position);
            ((TextView) row.findViewById(R.id.meteo_date)).setText(item.getDate());
            ((ImageView) row.findViewById(R.id.meteo_icon)).setImageResource(item.getWeatherResId());
            ((TextView) row.findViewById(R.id.meteo_max)).setText(item.getMaxTemp());
            ((TextView) row.findViewById(R.id.meteo_min)).setText(item.getMinTemp());
            ((TextView) row.findViewById(R.id.meteo_windchill)).setText(getString(R.string.LAB_WIND_CHILL) + " " + item.getWindChill());
            ((ImageView) row.findViewById(R.id.meteo_wind_direction)).setImageResource(item.getWindDirectionResId());
            ((TextView) row.findViewById(R.id.meteo_wind)).setText(item.getWindSpeed());
            ((TextView) row.findViewById(R.id.meteo_freezing)).setText(getString(R.string.LAB_FREEZING_LEVEL) + " " + item.getFreezingLevel());
            return row;
        }
    }
}
