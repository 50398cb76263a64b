/*
 * Turns a list of PromosItem into promotion cards of the given layout. The photo loads through
 * Glide, and the shop line and the price line are hidden when they have nothing to show. Each
 * optional view has its image or visibility set on every bind, because cards are recycled between
 * promotions.
 */
package com.syrivan.skitudelibrary.Promos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrivan.skitudelibrary.R;

import java.util.ArrayList;

/** Promotion cards: photo, title, slogan and prices. */
public class PromosItemAdapter extends ArrayAdapter<PromosItem> {

    private final int layoutResourceId;

    public PromosItemAdapter(Context context, int layoutResourceId, ArrayList<PromosItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        PromosItem promo = getItem(position);
        ImageView photo = (ImageView) row.findViewById(R.id.promo_image);
        // A null or empty photo URL means no image. Clearing the view first cancels a pending load
        // left from a recycled card, so it cannot replace the placeholder later.
        if (promo.getFoto() != null && !promo.getFoto().isEmpty()) {
            Glide.with(getContext()).load(promo.getFoto()).placeholder(R.drawable.resource_placeholder).into(photo);
        } else {
            Glide.clear(photo);
            photo.setImageResource(R.drawable.resource_placeholder);
        }
        ((TextView) row.findViewById(R.id.promo_title)).setText(promo.getTitulo());
        ((TextView) row.findViewById(R.id.promo_slogan)).setText(promo.getSlogan());
        TextView shop = (TextView) row.findViewById(R.id.promo_shop);
        shop.setText(promo.getNomEstabliment());
        // The shop name is set first and then hidden when it is null or empty.
        shop.setVisibility(promo.getNomEstabliment() == null || promo.getNomEstabliment().isEmpty() ? View.GONE : View.VISIBLE);
        TextView price = (TextView) row.findViewById(R.id.promo_price);
        // Builds the price text from two parts. Price "20" with discount "15" gives "20 → 15". A
        // discount alone gives "15" with no arrow. Neither gives an empty string, which hides the
        // line.
        String text = "";
        if (promo.getPrecio() != null && !promo.getPrecio().isEmpty()) text = promo.getPrecio();
        if (promo.getDescuento() != null && !promo.getDescuento().isEmpty()) text += (text.isEmpty() ? "" : " → ") + promo.getDescuento();
        price.setText(text);
        price.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        return row;
    }
}
