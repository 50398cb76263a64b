/*
 * Shows ContactFF entries as rows of list_item_contact_ff, each with a circular profile image
 * loaded through Glide, the contact's username, and either a last-activity time or a no-data
 * label. It keeps the list it was given rather than a copy, so the add, remove and clear helpers
 * change the caller's list. Unlike changeData, those helpers do not notify the RecyclerView.
 */
package com.syrivan.skitudelibrary.FamilyAndFriends;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;
import java.util.Date;

public class ContactFF_Adapter extends RecyclerView.Adapter<ContactFF_Adapter.ContactsViewHolder> {

    /**
     * The same list object the caller passed in or handed to changeData.
     */
    protected ArrayList<ContactFF> data = null;
    protected Context context;
    protected int layoutResourceId;

    public ContactFF_Adapter(Context context, ArrayList<ContactFF> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Finds the image and the two text views by id once per inflated row, so binding does not
     * search the view tree again.
     */
    public class ContactsViewHolder extends RecyclerView.ViewHolder {

        public ImageView userImage;

        public TextView title;
        public TextView subtitle;

        public ContactsViewHolder(View itemView) {
            super(itemView);

            userImage = (ImageView) itemView.findViewById(R.id.icon_entry);
            title = (TextView) itemView.findViewById(R.id.name_entry);
            subtitle = (TextView) itemView.findViewById(R.id.desc_entry);

        }
    }


    @Override
    public ContactsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_contact_ff, parent, false);

        ContactsViewHolder vh = new ContactsViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ContactsViewHolder holder, int position) {

        // A null entry leaves the row showing whatever the recycled holder last displayed.
        ContactFF contact = data.get(position);

        if (contact != null) {

        //Rounded bitmap by default
        Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_profile);
        // The rounded placeholder icon, rebuilt on each bind. It is shown both when the load fails
        // (error) and when getCurrentImage is null (fallback).
        RoundedBitmapDrawable circularBitmapDrawable =
            RoundedBitmapDrawableFactory.create(context.getResources(), placeholder);
            circularBitmapDrawable.setCircular(true);

            Glide.with(context)
                    .load(contact.getCurrentImage())
                    .asBitmap()
                    .centerCrop()
                    .error(circularBitmapDrawable)
                    .fallback(circularBitmapDrawable) //set the default image when source is null
                    .into(new BitmapImageViewTarget(holder.userImage) {
                // Overridden so the loaded bitmap is shown cropped to a circle instead of set as a
                // square.
                @Override
                protected void setResource(Bitmap resource) {

                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);

                    holder.userImage.setImageDrawable(circularBitmapDrawable);
                }
            });

            holder.title.setText(contact.contactUsername);

            // A timestamp of 0 means no activity time is known.
            if (contact.timestamp == 0) {
                holder.subtitle.setText(R.string.LAB_NO_DATA);
            } else {
                // The timestamp is in seconds and Date takes milliseconds, e.g. 60 becomes 60000.
                Date date = new Date(contact.timestamp * 1000);
                // The style value 5 is passed through to DateAndTimeHelper unchanged.
                String dataFinal = DateAndTimeHelper.getFormattedDate(date, 5, context);
                holder.subtitle.setText(
                        "Act.: " + dataFinal);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single row type, so every position reports 0.
        final int VIEW_CONTACT = 0; //View type for a contact item
        return VIEW_CONTACT; //We can add more than one view type and check the view type from the Holder
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void clear() {
        data.clear();
    }

    public void addItem(ContactFF contact) {
        data.add(contact);
    }

    /**
     * position must be between 0 and the current size, or ArrayList.add throws.
     */
    public void addItemAtPosition(ContactFF contact, int position) {
        data.add(position, contact);
    }

    public void removeItem(int position) {
        data.remove(position);
    }

    public ContactFF getItemAtPosition(int position) {
        return data.get(position);
    }

    /**
     * Swaps in a new list reference and redraws every row.
     */
    public void changeData(ArrayList<ContactFF> data) {
        this.data = data;
        notifyDataSetChanged();
    }

}
