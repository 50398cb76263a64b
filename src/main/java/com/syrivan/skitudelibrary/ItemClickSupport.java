/*
 * Routes clicks and long clicks on a RecyclerView's rows to two optional listeners, passing the
 * adapter position. addTo stores one instance in the view's tag and returns it on later calls. The
 * instance puts its shared click handlers on each row as rows attach, and on the rows already
 * shown when a listener is set.
 */
package com.syrivan.skitudelibrary;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Item click and long-click listeners for a RecyclerView; one instance per view, kept in a view tag. */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Position is looked up at click time, not bound when the row attaches, so recycled
            // rows report their current item; a row being removed gives NO_POSITION and is
            // ignored.
            int position = mRecyclerView.getChildAdapterPosition(v);
            if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = mRecyclerView.getChildAdapterPosition(v);
            // Returns false when nothing handles the long press, so the press is not consumed.
            return mOnItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && mOnItemLongClickListener.onItemLongClicked(mRecyclerView, position, v);
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.setTag(R.id.item_click_support, this);
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Handlers go only on rows that attach after a listener is set; rows already shown
                // are covered by the loops in the setters.
                if (mOnItemClickListener != null) {
                    view.setOnClickListener(mOnClickListener);
                }
                if (mOnItemLongClickListener != null) {
                    view.setOnLongClickListener(mOnLongClickListener);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        // Only the rows attached now are touched; a null listener still leaves the handler on
        // them, and it then does nothing.
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            mRecyclerView.getChildAt(i).setOnClickListener(mOnClickListener);
        }
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            mRecyclerView.getChildAt(i).setOnLongClickListener(mOnLongClickListener);
        }
        return this;
    }
}
