/*
 * Backs a ViewPager with one ImageView per BannerItem, built in instantiateItem and removed in
 * destroyItem, with the view itself used as the page key. Glide loads each image URL
 * asynchronously into its view. A tap calls openBanner. For an in-app banner it replaces
 * R.id.main_container with a WebviewGeneral fragment through the given FragmentManager and adds
 * that to the back stack. Any other banner goes to an ACTION_VIEW intent. The adapter keeps the
 * caller's list reference, so the page count follows that list.
 */
package com.syrivan.skitudelibrary.BannerWidget;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.WebviewGeneral;

import java.util.ArrayList;

/** One page per banner image; a tap opens its link in the app's web view or in the browser. */
public class ScreenSlidePagerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<BannerItem> banners;
    private final FragmentManager fragmentManager;

    public ScreenSlidePagerAdapter(Context context, ArrayList<BannerItem> banners, FragmentManager fragmentManager) {
        this.context = context;
        this.banners = banners;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Final so the click listener captures this page's item rather than a position that could
        // later point elsewhere.
        final BannerItem banner = banners.get(position);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(context).load(banner.getImage()).into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBanner(banner);
            }
        });
        container.addView(image);
        return image;
    }

    private void openBanner(BannerItem banner) {
        String url = banner.getUrl();
        // A null or empty link makes the tap do nothing.
        if (url == null || url.isEmpty()) {
            return;
        }
        if (banner.isShowInApp()) {
            Bundle bundle = new Bundle();
            // The web view's title is the app's own label, read from its ApplicationInfo.
            bundle.putString("title", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
            bundle.putString("url", url);
            bundle.putString("screenName", "External - Banner");
            WebviewGeneral fragmentWebview = new WebviewGeneral();
            fragmentWebview.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.main_container, fragmentWebview, "fragmentBanner")
                    .addToBackStack(null).commit();
        } else {
            // NEW_TASK is needed because the context may not be an Activity, and starting an
            // activity from a non-activity context without this flag throws.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their view, so the object returned by instantiateItem is compared
        // directly.
        return view == object;
    }
}
