/*
 * Lists the promotions stored in the local database, or shows a placeholder when there are none.
 * Tapping a promotion opens a PromoDetail for it: the item is set before the transaction is
 * committed, and the transaction replaces the main container and joins the back stack. The view is
 * built once and reused, while the activity title is set on every call.
 */
package com.syrivan.skitudelibrary.Promos;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;

import java.util.ArrayList;

public class PromosList extends SkitudeFragment {
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendScreenNameToAnalytics("Stores - Shop Promo List");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Later calls reuse the cached view, so the database is read only when the view is first
        // built.
        if (view == null) {

            view = inflater
                    .inflate(R.layout.promocions_list, container, false);

            ListView myListViewPois = (ListView) view
                    .findViewById(R.id.listViewPromos);

            // Loading promoItems from BBDD
            ArrayList<PromosItem> promosArray = DataBaseHelperSkitudeRTDATA.getInstance(
                    context).getpromos(context);


            // An empty list swaps the layout for the placeholder. That placeholder then becomes
            // the cached view, so this screen keeps showing it even if promotions are added later.
            if (!promosArray.isEmpty()) {
                myListViewPois.setAdapter(new PromosItemAdapter(getActivity(),
                        R.layout.card_promos, promosArray));

                myListViewPois.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {

                        PromosItem promosItem = (PromosItem) parent
                                .getItemAtPosition(position);
                        sendEventToAnalytics("Promotions", "View promotion profile", promosItem.getTitulo() + " | " +promosItem.getSlogan());
                        PromoDetail fragmentPromoDetail = new PromoDetail();
                        // The detail screen needs its promotion before it is shown; without it, it
                        // would pop itself straight back off the stack.
                        fragmentPromoDetail.setPromosItem(promosItem);

                        FragmentTransaction ft = mainFM.beginTransaction();
                        ft.replace(R.id.main_container, fragmentPromoDetail, "fragmentPromoDetail");
                        ft.addToBackStack(null);
                        ft.commit();


                    }
                });

            } else {
                view = inflater.inflate(R.layout.placeholder, container, false);
                TextView placeholderText = (TextView) view.findViewById(R.id.placeholder_text);
                placeholderText.setText(getString(R.string.LAB_PLACEHOLDER_NO_PROMOS));
            }

        }
        // Set outside the cached block so the title is restored each time the view is recreated,
        // such as on returning from the detail screen.
        getActivity().setTitle(R.string.LAB_PROMOTIONS);


        return view;
    }
}
