/*
 * Lays out resort menu entries as round cells, two per row, and paints each cell with a slice of
 * one vertical three-colour gradient, so the cells together read as a single gradient over the
 * whole grid. The constructor derives square cell sizes from the given width and the total grid
 * height. onBindViewHolder then builds, for each cell, an oval PaintDrawable whose shader factory
 * maps the cell's row to a fraction of that height and passes it to
 * GradientHelper.setupThreeGradientWithLayer. The first position is styled apart, with its own
 * text colour and a flat fill. The item list is held here and edited through the add, remove and
 * clear methods.
 */
package com.syrivan.FGCVallter;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrivan.skitudelibrary.BannerWidget.BannerItem;
import com.syrivan.skitudelibrary.Menu.ResortMenuAdapter;
import com.syrivan.skitudelibrary.Menu.ResortMenuItem;

import java.util.ArrayList;

public class CircleResortMenuAdapter extends ResortMenuAdapter {
    private ArrayList<ResortMenuItem> resortMenuList;
    private Context context;
    private Resources res;
    private int cellSpacing;
    private int cellWidth;
    private int cellHeight;
    /**
     * Grid height in pixels, used as the denominator for the gradient fractions; it is set once in
     * the constructor and not updated when items are added or removed.
     */
    private int totRecyclerViewSize;
    public static final int GRADIENT_TOP = -16476205;
    public static final int GRADIENT_MIDDLE = -9189496;
    public static final int GRADIENT_BOTTOM = -4466861;
    ShapeDrawable.ShaderFactory shaderFactory;

    public CircleResortMenuAdapter(Context context, ArrayList<ResortMenuItem> resortMenutList,
            ArrayList<BannerItem> bannerItemList, int width, FragmentManager fragmentManager) {
        super(context, resortMenutList, bannerItemList, width, fragmentManager);
        this.context = context;
        this.res = context.getResources();
        this.resortMenuList = resortMenutList;

        this.cellSpacing = dpToPx(20);
        this.cellWidth = width/2 - dpToPxWithCorrection(46);
        this.cellHeight = this.cellWidth;

        // Calculamos el tamaño total necesario para tener tantas celdas como elementos hay en el array
        int numRows = Math.max(1, (resortMenutList.size() + 1) / 2);
        // Two cells per row, rounding up, with at least one row so an empty list still gives a
        // non-zero height; for example, 5 items give 3 rows and 2 gaps, for a total of 3h + 2s.
        int numSpacings = numRows - 1;
        this.totRecyclerViewSize = (cellHeight * numRows) + (cellSpacing * numSpacings);
    }

    @Override
    public ResortMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.resort_menu_item, parent, false);
        return new ResortMenuViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (position==0) {
            ((ResortMenuViewHolder) holder).title.setTextColor(ContextCompat.getColor(context, R.color.textCellu));
        }else {
            ((ResortMenuViewHolder) holder).title.setTextColor(ContextCompat.getColor(context, R.color.home_cell_text_color));
        }

        // A new factory is made on each bind and is kept only by this cell's drawable; the shared
        // field just holds the latest one.
        shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                if (holder.getAdapterPosition() == 0) {
                    return new LinearGradient(0, 0, 0, height,
                            new int[]{-13566, -13566, -13566, },
                            new float[]{0, 0.5f, 1}, Shader.TileMode.REPEAT);
                }
                // The position is read when the drawable is sized, not at bind time. With h=300
                // px, s=60 px and 5 items the total is 1020, so position 3 is row 1, spanning 360
                // to 660 px, which gives fractions of about 0.353 to 0.647 of the gradient.
                int currentCell = holder.getAdapterPosition() / 2;
                float locationFrom = (cellHeight * currentCell) + (cellSpacing * currentCell);
                float locationTo = locationFrom + cellHeight;
                float locationPercentageFrom = locationFrom / totRecyclerViewSize;
                float locationPercentageTo = locationTo / totRecyclerViewSize;

                return GradientHelper.setupThreeGradientWithLayer(height, GRADIENT_TOP, GRADIENT_MIDDLE, GRADIENT_BOTTOM,
                        locationPercentageFrom, locationPercentageTo);
            }
        };
        PaintDrawable pd = new PaintDrawable();
        pd.setShape(new OvalShape());
        pd.setShaderFactory(shaderFactory);

        ((ResortMenuViewHolder) holder).cell.setBackground(pd);
    }

    @Override
    public int getItemCount() {
        return this.resortMenuList.size();
    }

    @Override
    public void clear() {
        resortMenuList.clear();
    }

    public void addItem(ResortMenuItem resortMenuItem) {
        resortMenuList.add(resortMenuItem);
    }

    public void addItemAtPosition(ResortMenuItem resortMenuItem, int position) {
        resortMenuList.add(position, resortMenuItem);
    }

    public void removeItem(int position) {
        resortMenuList.remove(position);
    }

    @Override
    public ResortMenuItem getItemAtPosition(int position) {
        return resortMenuList.get(position);
    }

    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPxWithCorrection(int dp) {
        float displayDensity =  Resources.getSystem().getDisplayMetrics().density;
        // Below density 3.0 the extra 8 dp is added before scaling: at density 2, 46 dp becomes
        // (46+8)*2 = 108 px, while at density 3 it is 46*3 = 138 px.
        if (displayDensity < 3.0) {
            return (int) ((dp + 8) * Resources.getSystem().getDisplayMetrics().density);
        } else {
            return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
        }
    }
}
