/*
 * Builds the filter screen in code: a ScrollView holding a vertical LinearLayout with a header and
 * switches for each of three groups. Each switch reads its state from the default
 * SharedPreferences under a fixed key, defaulting to true when the key is absent. Every toggle is
 * written back at once, so the fragment keeps no filter state of its own. Type and difficulty
 * switches appear only when the matching boolean argument is true; duration switches always
 * appear.
 */
package com.syrivan.skitudelibrary.Routes;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;

/**
 * Switches for the routes list filters (type, duration, difficulty), kept in the default shared
 * preferences that RoutesList reads. The arguments say which types and difficulties the list has.
 */
public class RoutesFilter extends SkitudeFragment {

    private SharedPreferences sharedPref;
    private LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Without arguments an empty Bundle is used. Its getBoolean returns false, so only the
        // duration group gets switches and the other two headers have nothing under them.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        getActivity().setTitle(R.string.LAB_ROUTES_FILTER);

        ScrollView scroll = new ScrollView(activity);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels for the screen density, used as padding on all four sides.
        int padding = UnitConverter.dpToPx(16, res);
        list.setPadding(padding, padding, padding, padding);
        scroll.addView(list);

        String pkg = activity.getPackageName();
        addHeader(R.string.LAB_ROUTES_FILTER_TYPE);
        // Argument names and preference keys differ: "MtbEnabled" offers the "btt" key, and the
        // difficulty keys include "very hard" with a space. Both sets of strings must match
        // whatever reads the filters.
        addOption(args.getBoolean("walkingEnabled"), "walking", Utils.getTrackTypeTranslated("walking", res, pkg));
        addOption(args.getBoolean("cyclingEnabled"), "cycling", Utils.getTrackTypeTranslated("cycling", res, pkg));
        addOption(args.getBoolean("MtbEnabled"), "btt", Utils.getTrackTypeTranslated("btt", res, pkg));
        addOption(args.getBoolean("runningEnabled"), "running", Utils.getTrackTypeTranslated("running", res, pkg));

        addHeader(R.string.LAB_ROUTES_FILTER_DURATION);
        // Duration options have no argument and are always offered.
        addOption(true, "lessThan2", getString(R.string.LAB_ROUTES_LESS_THAN_2H));
        addOption(true, "between2And4", getString(R.string.LAB_ROUTES_2_TO_4H));
        addOption(true, "between4And8", getString(R.string.LAB_ROUTES_4_TO_8H));
        addOption(true, "moreThan8", getString(R.string.LAB_ROUTES_MORE_THAN_8H));
        addOption(true, "undefinedDuration", getString(R.string.LAB_UNDEFINED));

        addHeader(R.string.LAB_ROUTES_FILTER_DIFFICULTY);
        addOption(args.getBoolean("lowEnabled"), "low", getString(R.string.LAB_DIFFICULTY_BAIXA));
        addOption(args.getBoolean("MediumEnabled"), "medium", getString(R.string.LAB_DIFFICULTY_MITJANA));
        addOption(args.getBoolean("HardEnabled"), "hard", getString(R.string.LAB_DIFFICULTY_ALTA));
        addOption(args.getBoolean("VeryHardEnabled"), "very hard", getString(R.string.LAB_DIFFICULTY_MOLT_ALTA));
        addOption(args.getBoolean("undefinedDifficultyEnabled"), "undefinedDifficulty", getString(R.string.LAB_UNDEFINED));
        return scroll;
    }

    private void addHeader(int titleRes) {
        TextView header = new TextView(activity);
        header.setText(titleRes);
        header.setAllCaps(true);
        list.addView(header);
    }

    /**
     * An option that is not offered is skipped entirely and its stored preference is left
     * untouched, so a hidden filter keeps the last value saved for it.
     */
    private void addOption(boolean offered, final String key, String label) {
        if (!offered) {
            return;
        }
        Switch option = new Switch(activity);
        option.setText(label);
        // A key that was never saved reads as true, so every filter starts switched on.
        option.setChecked(sharedPref.getBoolean(key, true));
        // The listener is attached after setChecked, so restoring the stored state does not
        // trigger a write.
        option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply saves to disk in the background but updates the in-memory preferences at
                // once, so a reader in the same process sees the new value immediately.
                sharedPref.edit().putBoolean(key, isChecked).apply();
            }
        });
        list.addView(option);
    }
}
