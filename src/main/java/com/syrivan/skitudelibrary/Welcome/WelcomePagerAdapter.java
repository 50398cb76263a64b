/*
 * Supplies a ViewPager with the welcome slides held in Globalvariables. Each page is inflated from
 * the slide's own layout, then its background image, title and subtitle are filled from the
 * slide's resource ids. The list is read once in the constructor, so the page count never changes
 * during this adapter's life. Pages are added to and removed from the pager's container directly,
 * and each page view serves as its own key.
 */
package com.syrivan.skitudelibrary.Welcome;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.WelcomeCoorp.CoorpWelcomeItem;

import java.util.ArrayList;

/** The profile welcome slides (the app's welcome slide list), each with its title, subtitle and picture. */
public class WelcomePagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final ArrayList<CoorpWelcomeItem> slides;

    public WelcomePagerAdapter(Context context) {
        mContext = context;
        // A null global list becomes an empty one, which gives a pager with no pages instead of a
        // failure in getCount.
        slides = Globalvariables.getWelcomeSlides() != null ? Globalvariables.getWelcomeSlides() : new ArrayList<CoorpWelcomeItem>();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        CoorpWelcomeItem slide = slides.get(position);
        View layout = LayoutInflater.from(mContext).inflate(slide.getLayoutResId(), collection, false);
        collection.addView(layout);
        // dontAnimate shows the image without Glide's fade-in.
        Glide.with(mContext).load(slide.getmImageResId()).dontAnimate().into((ImageView) layout.findViewById(R.id.background));
        ((TextView) layout.findViewById(R.id.slide_title)).setText(slide.getTitleResId());
        ((TextView) layout.findViewById(R.id.slide_subtitle)).setText(slide.getmSubtitleResId());
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so comparing identity is enough.
        return view == object;
    }
}
