/*
 * Spaces the items of a grid menu in a RecyclerView, with every offset a fraction of the screen
 * width read as a float string from resources and truncated to whole pixels. When hasHeader is
 * set, layout position 0 is the header and gets negative left, top and right offsets equal to the
 * general padding, so it extends past that padding. Every other item gets the cell padding on all
 * four sides, plus the pole padding on top when it sits in the first row.
 */
package com.syrivan.skitudelibrary.Menu;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syrivan.skitudelibrary.R;

public class ResortMenuMargins extends RecyclerView.ItemDecoration {

    protected int numColumns;
    protected boolean hasHeader;
    protected Resources res;
    protected int screenWidth;
    protected int arrayListSize;
    protected int initialCellPosition;

    public ResortMenuMargins (int numColumns, int arrayListSize, int screenWidth, boolean hasHeader, Resources res) {
        this.numColumns = numColumns;
        this.hasHeader = hasHeader;
        this.res = res;
        this.screenWidth = screenWidth;
        this.arrayListSize = arrayListSize;
        initialCellPosition = 0;
        // With a header the first regular cell is at position 1, and isFirstRow adds this to the
        // column count.
        if (hasHeader) initialCellPosition = 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,RecyclerView.State state) {


        // Example: a ratio string of 0.02 with a screenWidth of 1080 gives 21.6, which the cast
        // truncates to 21 pixels.
        int generalPaddingInPixels = (int) (Float.valueOf( res.getString(R.string.homeGeneralPaddingAspectRatio)) * screenWidth);

        if (hasHeader && parent.getChildLayoutPosition(view) < initialCellPosition) {
            //Header view
            int negativePaddingForHeader = generalPaddingInPixels * -1;
            outRect.bottom = 0;
            outRect.left = negativePaddingForHeader;
            outRect.top = negativePaddingForHeader;
            outRect.right = negativePaddingForHeader;

        }
        else {
            // Regular cells
            int cellGeneralPaddingInPixels = (int) (Float.valueOf( res.getString(R.string.homeCellGeneralPaddingAspectRatio)) * screenWidth);
            int cellPolePaddingInPixels = (int) (Float.valueOf( res.getString(R.string.homeCellPolePaddingAspectRatio)) * screenWidth);

            int topSpace = cellGeneralPaddingInPixels;

            int currentPosition = parent.getChildLayoutPosition(view) + 1;

            if (isFirstRow(currentPosition)) {
                topSpace += cellPolePaddingInPixels;
            }

            outRect.left = cellGeneralPaddingInPixels;
            outRect.top = topSpace;
            outRect.right = cellGeneralPaddingInPixels;
            outRect.bottom = cellGeneralPaddingInPixels;
        }



    }

    /**
     * Takes the one-based position. Example with 3 columns and a header: layout positions 1 to 3
     * become 2 to 4, all within 3 + 1, so they are first row; position 4 becomes 5 and is not.
     */
    protected boolean isFirstRow(int currentItem) {
        return ((numColumns + initialCellPosition) >= currentItem);
    }

}
