/*
 * RecyclerView adapter for challenge standings, backed by a list of JSON rows that the caller owns
 * and can clear or extend. Each row's value1 and value2 are formatted by their types through
 * RankingsAdapter.formatValue. Avatars load through RankingsAdapter.loadAvatar. A tap on a row
 * goes to the listener with the row's current adapter position.
 */
package com.syrivan.skitudelibrary.Rankings;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrivan.skitudelibrary.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Challenge standings: position, avatar, user name and the two values of each row. showOrder 2
 * shows the second value first. The current user's row is bold.
 */
public class NewRankingsAdapter extends RecyclerView.Adapter<NewRankingsAdapter.RankingHolder> {

    /**
     * Callback for row taps. The position is read at tap time, so it may be
     * RecyclerView.NO_POSITION while the row is being removed.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    private final Context context;
    /**
     * The caller's list is kept by reference, so clear and addItem change that same list. Neither
     * notifies the RecyclerView, so the caller must notify after changing the rows.
     */
    private final ArrayList<JSONObject> rows;
    private final String username;
    private final String value1Type, value2Type;
    private final int showOrder;
    private OnItemClickListener onItemClickListener;

    public NewRankingsAdapter(Context context, ArrayList<JSONObject> rows, String username, String value1Type, String value2Type,
                              int showOrder, JSONObject me) {
        this.context = context;
        this.rows = rows;
        // A non-empty "username" in the me object wins over the username argument. For example, me
        // {"username":"u1"} with argument "u2" makes rows named "u1" bold.
        this.username = me != null && !me.optString("username").isEmpty() ? me.optString("username") : username;
        this.value1Type = value1Type;
        this.value2Type = value2Type;
        this.showOrder = showOrder;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public JSONObject getRankingsObject(int position) {
        return rows.get(position);
    }

    public void clear() {
        rows.clear();
    }

    public void addItem(JSONObject item) {
        rows.add(item);
    }

    @Override
    public RankingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RankingHolder(LayoutInflater.from(context).inflate(R.layout.list_item_new_rankings, parent, false));
    }

    @Override
    public void onBindViewHolder(final RankingHolder holder, int position) {
        JSONObject item = rows.get(position);
        // The server's position is shown when sent; otherwise the 1-based list index is used, so
        // the third row shows "3".
        holder.position.setText(item.optString("position", String.valueOf(position + 1)));
        holder.name.setText(item.optString("username"));
        // The typeface is set in both cases because a recycled holder may still be bold from
        // another row.
        holder.name.setTypeface(null, item.optString("username").equals(username) ? Typeface.BOLD : Typeface.NORMAL);
        String value1 = RankingsAdapter.formatValue(value1Type, item.optString("value1"));
        String value2 = RankingsAdapter.formatValue(value2Type, item.optString("value2"));
        // Each value is formatted with its own type before any swap, so a swapped column keeps the
        // correct unit. Any showOrder other than 2 keeps value1 first.
        holder.value1.setText(showOrder == 2 ? value2 : value1);
        holder.value2.setText(showOrder == 2 ? value1 : value2);
        RankingsAdapter.loadAvatar(context, item.optString("avatar"), holder.avatar);
        // A listener is set on every bind. It asks getAdapterPosition at click time rather than
        // keeping the bound position, so taps stay correct after rows move.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Finds the five views once per inflated row, so binding does no findViewById calls.
     */
    static class RankingHolder extends RecyclerView.ViewHolder {
        final TextView position, name, value1, value2;
        final ImageView avatar;

        RankingHolder(View view) {
            super(view);
            position = (TextView) view.findViewById(R.id.position);
            name = (TextView) view.findViewById(R.id.name);
            value1 = (TextView) view.findViewById(R.id.value1);
            value2 = (TextView) view.findViewById(R.id.value2);
            avatar = (ImageView) view.findViewById(R.id.profile_image);
        }
    }
}
