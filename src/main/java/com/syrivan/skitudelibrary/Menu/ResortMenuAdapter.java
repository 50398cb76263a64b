/*
 * Feeds a RecyclerView home grid whose first row can be a swiping banner and whose other rows are
 * menu cells sized from the screen width. The constructor reads a set of ratios from string
 * resources once, and onBindViewHolder turns them into pixel sizes for each cell, its icon and its
 * title. getItemViewType makes position 0 a banner only when banner items exist. The banner wraps
 * a ViewPager whose auto-scroll runnable is posted on the adapter's Handler and rescheduled
 * whenever the pager scrolls. Subclasses can override the protected view factories and the public
 * colour setters to restyle cells.
 */
package com.syrivan.skitudelibrary.Menu;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrivan.skitudelibrary.BannerWidget.BannerItem;
import com.syrivan.skitudelibrary.BannerWidget.ScreenSlidePagerAdapter;
import com.syrivan.skitudelibrary.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ResortMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Number of grid columns, parsed from homeColumnsNumber. It is an int divisor in both the
     * cell-width and the border math, so a value of 0 throws ArithmeticException on bind.
     */
    protected int columnsNumber;
    protected Resources res;
    protected ArrayList<ResortMenuItem> resortMenuList;
    protected ArrayList<BannerItem> bannerItems;
    protected Context context;
    protected int screenWidth;
    protected FragmentManager fragmentManager;
    protected float bannerHeightAspectRatio;
    /**
     * View-type ids returned by getItemViewType. onCreateViewHolder treats any value other than
     * BANNER_ID as a button cell.
     */
    protected static final int BANNER_ID = 1;
    protected static final int BUTTON_ID = 2;

    /**
     * for cell calculation
     */
    protected float generalPaddingAspectRatio;
    /**
     * Each ratio is a fraction of another measure, as applied in onBindViewHolder. The two
     * paddings are fractions of the screen width, and the cell height is a fraction of the cell
     * width. The icon and text values are fractions of the cell's width or height.
     */
    protected float cellGeneralPaddingAspectRatio;
    protected float cellHeigthAspectRatio;
    protected float iconTopMarginRelation;
    protected float iconWidthRelation;
    protected float iconHeightRelation;
    protected float textHeightRelation;
    protected float textBottomMarginRelation;
    protected float textLateralMarginRelation;

    /**
     * for controlling the autoscrolling of the viewpager
     */
    protected static final int MILLISECONDS_PER_PAGE = 4000;//time delay between swipe
    /**
     * Stays null until a banner with more than one page is built, and is then set once by
     * handleAutoScrolling. The page-change listener tests it before rescheduling.
     */
    protected Runnable runnableCode = null;
    /**
     * A Handler built with no argument binds to the constructing thread's Looper, so the adapter
     * must be created on a thread that has one, normally the main thread.
     */
    protected Handler bannerScrollHandler = new Handler();

    /**
     * Keeps the given lists by reference without copying them, and reads every sizing ratio at
     * once. A malformed number in those resources therefore fails construction with
     * NumberFormatException.
     */
    public ResortMenuAdapter(Context context, ArrayList<ResortMenuItem> listData, ArrayList<BannerItem> bannerItems, int screenwidth, FragmentManager fragmentManager) {
        this.context = context;
        res = context.getResources();
        resortMenuList = listData;
        this.screenWidth = screenwidth;
        this.bannerItems = bannerItems;
        this.fragmentManager = fragmentManager;
        getCellDimensionValues();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == BANNER_ID) {
            // Each new banner view gets its own ViewPager and pager adapter.
            View itemView = typeBanner(parent);
            viewHolder = new BannerViewHolder(itemView);
        } else {
            View itemView = typeButton(parent);
            viewHolder = new ResortMenuViewHolder(itemView);
        }

        return viewHolder;
    }

    protected View typeButton(ViewGroup parent) {
        // create a new view
        View cell = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.resort_menu_item, parent, false);
        return cell;
    }

    protected View typeBanner(ViewGroup parent) {
        // create a new view
        View cell = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.banner, parent, false);

        ViewPager pager = cell.findViewById(R.id.pager);
        pager.setAdapter(new ScreenSlidePagerAdapter(context, bannerItems, fragmentManager));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll, whether from a user swipe or from the runnable's own page change,
                // drops the pending post and schedules a new one 4000 ms later. A manual swipe
                // therefore pushes the next automatic advance back.
                if (runnableCode != null && bannerScrollHandler != null) {
                    bannerScrollHandler.removeCallbacks(runnableCode);
                    bannerScrollHandler.postDelayed(runnableCode, MILLISECONDS_PER_PAGE);

                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        CirclePageIndicator titleIndicator = (CirclePageIndicator) cell.findViewById(R.id.indicator);
        // With zero or one banner item there is nothing to cycle, so the indicator is hidden and
        // auto-scrolling never starts.
        if (bannerItems.size() > 1) {
            titleIndicator.setVisibility(View.VISIBLE);
            titleIndicator.setViewPager(pager);
            handleAutoScrolling(pager, bannerItems.size());
        } else
            titleIndicator.setVisibility(View.GONE);


        return cell;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {


        // The item is read by adapter position for both view types. When a banner occupies
        // position 0, the list must still hold an entry at index 0 or get throws.
        ResortMenuItem currentItem = resortMenuList.get(position);

        if (holder instanceof ResortMenuViewHolder) {

            setColorCell(holder, currentItem);
            setTextColorCell(holder, currentItem);

            /**
             * set max wigth cell
             */

            int generalPaddingPixels = (int) (screenWidth * generalPaddingAspectRatio);
            int cellGeneralPaddingPixels = (int) (screenWidth * cellGeneralPaddingAspectRatio);
            // Example: a screenWidth of 1080 with ratios 0.02 and 0.01 gives paddings of 21 and 10
            // after truncation. With 3 columns the cell width is (1080 - 42 - 60) / 3 = 326, and a
            // height ratio of 1.0 makes the cell 326 px tall.
            int cellWidthPixels = (screenWidth - 2 * generalPaddingPixels - columnsNumber * 2 * cellGeneralPaddingPixels) / columnsNumber;
            int cellHeightPixels = (int) (cellHeigthAspectRatio * cellWidthPixels);

            // The cell is a CardView, which is a FrameLayout, and these params replace any size
            // set in the layout file.
            FrameLayout.LayoutParams paramsCellLayoutDiy = new FrameLayout.LayoutParams(cellWidthPixels, cellHeightPixels);
            ((ResortMenuViewHolder) holder).cell.setLayoutParams(paramsCellLayoutDiy);

            /**
             * set icon marqin top
             */
            int iconMarginTopPixels = (int) (iconTopMarginRelation * cellHeightPixels);
            // The icon width follows the cell width, and the icon height follows the icon width.
            // The icon's top margin follows the cell height.
            int iconWidthPixels = (int) (cellWidthPixels * iconWidthRelation);
            int iconHeightPixels = (int) (iconWidthPixels * iconHeightRelation);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) ((ResortMenuViewHolder) holder).image.getLayoutParams();
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin, iconMarginTopPixels, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            marginLayoutParams.width = iconWidthPixels;
            marginLayoutParams.height = iconHeightPixels;
            ((ResortMenuViewHolder) holder).image.setLayoutParams(marginLayoutParams);
            ((ResortMenuViewHolder) holder).image.requestLayout();
            ((ResortMenuViewHolder) holder).image.setImageResource(currentItem.getImageResource());

            /**
             * set marqin text
             */

            int textBottomMarginPixels = (int) (textBottomMarginRelation * cellHeightPixels);
            int textLeftMarginPixels = (int) (textLateralMarginRelation * cellWidthPixels);
            // textWidthPixels becomes the title's height as a fraction of the cell height. The
            // left and right margins both use the one lateral value.
            int textWidthPixels = (int) (textHeightRelation * cellHeightPixels);
            ViewGroup.MarginLayoutParams marginLayoutParamsText = (ViewGroup.MarginLayoutParams) ((ResortMenuViewHolder) holder).title.getLayoutParams();
            marginLayoutParamsText.setMargins(textLeftMarginPixels, marginLayoutParamsText.topMargin, textLeftMarginPixels, textBottomMarginPixels);
            marginLayoutParamsText.height = textWidthPixels;
            ((ResortMenuViewHolder) holder).title.setLayoutParams(marginLayoutParamsText);


            // An empty menu_font_name keeps the layout's font. Otherwise the font is loaded from
            // assets/fonts on every bind, and createFromAsset throws if that file is absent.
            if (!res.getString(R.string.menu_font_name).isEmpty()) {
                Typeface myTypeFace = Typeface.createFromAsset(res.getAssets(), "fonts/" + res.getString(R.string.menu_font_name));
                ((ResortMenuViewHolder) holder).title.setTypeface(myTypeFace);
            }

            ((ResortMenuViewHolder) holder).title.setText(currentItem.getTitle());
            ((ResortMenuViewHolder) holder).title.setAllCaps(Boolean.parseBoolean(res.getString(R.string.menu_font_caps)));

            // Border trimming runs when either border flag is false. When both flags are true,
            // every cell keeps both borders.
            if (!(Boolean.parseBoolean(res.getString(R.string.homeCellLastBorderBottomShow))&&(Boolean.parseBoolean(res.getString(R.string.homeCellLastBorderRightShow))))) { //if something is false
                deleteLastCellsBorders(holder, position);
            }


        } else if (holder instanceof BannerViewHolder) {

            // The banner spans the full screen width, and its height is that width times
            // bannerHeightAspectRatio. For example, 1080 × 0.5 gives 540 px.
            double bannerHeightPixels = (screenWidth * bannerHeightAspectRatio);
            int h = (int) bannerHeightPixels;
            RelativeLayout.LayoutParams paramsCellBanner = new RelativeLayout.LayoutParams(screenWidth, h);
            ((BannerViewHolder) holder).bannerLayout.setLayoutParams(paramsCellBanner);

        }
    }

    public void deleteLastCellsBorders(RecyclerView.ViewHolder holder, int pos) {
        int length = resortMenuList.size();
        // When the first item has id 350, it is left out of the grid math. Position and length
        // both drop by one, so the remaining items are counted as if the first of them sat in
        // column 0.
        if (resortMenuList.get(0).getId() == 350) {
            pos = pos - 1;
            length = length - 1;
        }

        // For example, length 10 with 3 columns gives 10 - 1 = 9, so only position 9 loses its
        // bottom border. With a full last row, such as length 9, positions 6 to 8 qualify.
        if (!Boolean.parseBoolean(res.getString(R.string.homeCellLastBorderBottomShow)) && pos >= length - (length % columnsNumber == 0 ? columnsNumber : length % columnsNumber)) {
            ((ResortMenuViewHolder) holder).CellBorderBottom.setVisibility(View.INVISIBLE);
        }
        // Positions 2, 5, 8 and so on (with 3 columns), the last column, lose the right border.
        if (!Boolean.parseBoolean(res.getString(R.string.homeCellLastBorderRightShow)) && pos % columnsNumber == columnsNumber - 1) {
            ((ResortMenuViewHolder) holder).CellBorderRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both colour setters ignore currentItem and apply a single resource colour to every cell. The
     * item parameter lets an overriding subclass colour cells per item.
     */
    public void setColorCell(RecyclerView.ViewHolder holder, ResortMenuItem currentItem) {
        ((ResortMenuViewHolder) holder).cell.setBackgroundColor(res.getColor(R.color.home_cell_color));
    }

    public void setTextColorCell(RecyclerView.ViewHolder holder, ResortMenuItem currentItem) {
        ((ResortMenuViewHolder) holder).title.setTextColor(res.getColor(R.color.home_cell_text_color));

    }

    @Override
    public int getItemCount() {
        return resortMenuList.size();
    }

    /**
     * clear empties the shared backing list but does not notify the RecyclerView. The caller must
     * signal the change, for example with notifyDataSetChanged, before the next layout.
     */
    public void clear() {
        resortMenuList.clear();

    }

    public ResortMenuItem getItemAtPosition(int position) {
        return resortMenuList.get(position);
    }

    /**
     * Auto scrolling that way considering the user interaction so if he touches the screen
     * it just delays 4 seconds after his last click to perform the autoscroll
     *
     * @param viewPager
     * @param imageCount
     */
    private void handleAutoScrolling(final ViewPager viewPager, final int imageCount) {
        // The runnable is created once per adapter. Banner views created later do not start a
        // second loop, and the loop keeps the first pager and count. It reposts itself until the
        // screen's onDestroy removes it.
        if (runnableCode == null) {
            runnableCode = new Runnable() {
                @Override
                public void run() {
                    // The runnable advances one page and wraps to 0 after the last, so with 3
                    // images the pages go 0, 1, 2, 0. The smooth scroll it starts fires
                    // onPageScrolled, which replaces this pending post with a fresh one.
                    int currentPageCounter = viewPager.getCurrentItem();
                    currentPageCounter++;
                    if (currentPageCounter == imageCount)
                        currentPageCounter = 0;
                    viewPager.setCurrentItem(currentPageCounter, true);
                    bannerScrollHandler.postDelayed(this, MILLISECONDS_PER_PAGE);
                }
            };
            bannerScrollHandler.postDelayed(runnableCode, MILLISECONDS_PER_PAGE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        //return Type of banner
        int itemType;
        // A null or empty banner list makes every position a button cell.
        if (bannerItems != null && bannerItems.size() > 0 && position == 0) {
            itemType = BANNER_ID;
        } else {
            itemType = BUTTON_ID;
        }
        return itemType;
    }


    /**
     * get the custom values of the cell
     */
    private void getCellDimensionValues() {

        // Integer.valueOf and Float.valueOf throw NumberFormatException on any resource text that
        // is not a number.
        columnsNumber = Integer.valueOf(res.getString(R.string.homeColumnsNumber));
        cellHeigthAspectRatio = Float.valueOf(res.getString(R.string.homeCellHeightAspectRatio));
        iconTopMarginRelation = Float.valueOf(res.getString(R.string.homeCellIconTopMarginRelation));
        iconWidthRelation = Float.valueOf(res.getString(R.string.homeCellIconWidthRelation));
        iconHeightRelation = Float.valueOf(res.getString(R.string.homeCellIconHeightRelation));
        textHeightRelation = Float.valueOf(res.getString(R.string.homeCellTextHeightRelation));
        textBottomMarginRelation = Float.valueOf(res.getString(R.string.homeCellTextBottomMarginRelation));
        textLateralMarginRelation = Float.valueOf(res.getString(R.string.homeCellTextLateralMarginRelation));


        bannerHeightAspectRatio = Float.valueOf(res.getString(R.string.bannerHeightAspectRatio));

        generalPaddingAspectRatio = Float.valueOf(res.getString(R.string.homeGeneralPaddingAspectRatio));
        cellGeneralPaddingAspectRatio = Float.valueOf(res.getString(R.string.homeCellGeneralPaddingAspectRatio));

    }

    /**
     * for cells
     */
    public class ResortMenuViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView image;
        public CardView cell;
        public LinearLayout CellBorderRight;
        public LinearLayout CellBorderBottom;

        /**
         * Because this is an inner, non-static class, it reads the adapter's res. It looks up the
         * card, title, icon and border views once per inflated cell.
         */
        public ResortMenuViewHolder(View itemView) {
            super(itemView);
            cell = (CardView) itemView.findViewById(R.id.cardView);

            /**
             * hide the cell background when the cells have no elevation
             */
            int HomeCellElevetiondp = (int) (res.getDimension(R.dimen.homeCellElevation) / res.getDisplayMetrics().density);
            // The elevation is converted from pixels to dp and truncated, so any elevation below 1
            // dp counts as zero and makes the card background fully transparent.
            if (HomeCellElevetiondp == 0)
                cell.getBackground().setAlpha(0);

            title = (TextView) itemView.findViewById(R.id.title);
            image = (ImageView) itemView.findViewById(R.id.image);
            CellBorderRight = (LinearLayout) itemView.findViewById(R.id.CellBorderRight);
            CellBorderBottom = (LinearLayout) itemView.findViewById(R.id.CellBorderBottom);

        }

    }

    /**
     * for the Banner
     */
    public class BannerViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout bannerLayout;

        public BannerViewHolder(View itemView) {
            super(itemView);
            // Holds the banner root so that onBindViewHolder can resize it to the screen width.
            bannerLayout = (RelativeLayout) itemView.findViewById(R.id.bannerWidget);

        }
    }
}
