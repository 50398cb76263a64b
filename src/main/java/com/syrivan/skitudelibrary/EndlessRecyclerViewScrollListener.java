/*
 * Tracks the item count at the last load and whether a load is outstanding; each scroll compares
 * the adapter count and last visible position with that state. A load counts as finished when the
 * item count grows. A new onLoadMore fires when the last visible position is within five items of
 * the end and no load is pending. Because loading starts true, the first page must arrive before
 * more are requested.
 */
package com.syrivan.skitudelibrary;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/** Calls onLoadMore when the list scrolls near its last loaded item. */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private LinearLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        if (view.getLayoutManager() instanceof LinearLayoutManager) {
            layoutManager = (LinearLayoutManager) view.getLayoutManager();
        }
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // A shrinking count means the data was replaced: paging restarts, and it waits for data
        // only if the list is now empty.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // With 20 items and item 15 last visible, 15 + 5 = 20 is not above 20, so nothing happens.
        // At 16 it requests the next page.
        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            // Set after the call and kept until the count grows, so scrolling during a load does
            // not request the same page again.
            loading = true;
        }
    }

    /**
     * Call this when the list data is replaced from scratch, so paging restarts at page 0 and
     * waits for the first page.
     */
    public void resetState() {
        currentPage = 0;
        previousTotalItemCount = 0;
        loading = true;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
