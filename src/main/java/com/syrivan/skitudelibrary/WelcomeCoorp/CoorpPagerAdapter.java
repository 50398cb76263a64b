/*
 * Supplies the pages of the corporate welcome ViewPager from the slide list that Globalvariables
 * holds when the adapter is built. Each page inflates its slide's layout, loads the background
 * image with Glide, and sets the title and subtitle. The first page adds the app's legal name to
 * its title and has no subtitle, and the last page has no text at all. instantiateItem returns the
 * inflated view itself, which is why isViewFromObject compares by identity and destroyItem can
 * remove the object directly.
 */
package com.syrivan.skitudelibrary.WelcomeCoorp;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Pager adapter that uses layout IDs.
 */
class CoorpPagerAdapter extends PagerAdapter {
    private Context mContext;
    private ArrayList<CoorpWelcomeItem> welcomeSlides;

    CoorpPagerAdapter(Context context){
        mContext = context;
        // The list is read once here; getCount and every page read this same reference.
        welcomeSlides = Globalvariables.getWelcomeSlides();
    }

    @Override public Object instantiateItem(ViewGroup collection, int position) {

        CoorpWelcomeItem slideItem = welcomeSlides.get(position);
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // attachToRoot is false so the collection's layout params are applied without adding the
        // view, and the explicit addView that follows attaches it exactly once.
        ViewGroup layout = (ViewGroup) inflater.inflate(slideItem.getLayoutResId(), collection, false);
        collection.addView(layout);

        TextView textTitle =  layout.findViewById(R.id.slide_title);
        TextView textSubtitle =  layout.findViewById(R.id.slide_subtitle);
        ImageView slide =  layout.findViewById(R.id.background);

        Glide.with(mContext).load(slideItem.getmImageResId()).dontAnimate().into(slide);
        textTitle.setText(slideItem.getTitleResId());
        textSubtitle.setText(slideItem.getmSubtitleResId());

        // The last-page check runs first, so with a single slide, position 0 counts as the last
        // page and shows no text.
        if (position == getCount()-1){

            textSubtitle.setText("");
            textTitle.setText("");
        }else if(position == 0){

            // E.g. a title string "Welcome to" becomes "Welcome to" followed by a space and the
            // legal_name string.
            textTitle.setText(mContext.getString(slideItem.getTitleResId()) + " " + mContext.getString(R.string.legal_name));
            textSubtitle.setText("");

        }else{
            textTitle.setText(slideItem.getTitleResId());
            textSubtitle.setText(slideItem.getmSubtitleResId());
        }


        return layout;
    }

    @Override public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override public int getCount() {
        return welcomeSlides.size();
    }

    @Override public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override public CharSequence getPageTitle(int position) {
        return mContext.getString(welcomeSlides.get(position).getTitleResId());
    }
}
