/*
 * Adds zone headers to the installation list: each header shows the zone text, and rows share a
 * header while their header ids match.
 */
package com.syrivan.skitudelibrary.POIs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrivan.skitudelibrary.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/** Installation rows grouped under a header per zone. */
public class InstalationsAdapterSticky extends InstalationsAdapter implements StickyListHeadersAdapter {

    public InstalationsAdapterSticky(Context context, int layoutResourceId, ItemPOI[] data) {
        super(context, layoutResourceId, data);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_header_zone, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.header_zone)).setText(data[position].getZone());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Headers group consecutive rows with equal ids, so data should be ordered by zone; zone
        // is never null because ItemPOI maps null to an empty string.
        return data[position].getZone().hashCode();
    }
}
