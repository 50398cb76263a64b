/*
 * Renders a list of timeline entries in a RecyclerView, either as full-width activity cards or as
 * grid photo tiles, with a null entry standing for the loading row. getItemViewType picks the
 * holder kind from the entry and the isGrid flag, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills it from the entry. The list is the caller's own object, and the add,
 * remove and clear helpers change it without any notify call, so whoever changes it must notify
 * the adapter afterwards. Clicks on cards and tiles go to listeners set through the setters, with
 * the adapter position. A click on another user's avatar opens that user's profile timeline in
 * main_container.
 */
package com.syrivan.skitudelibrary.Images;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeFF;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.StorageHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Routes.ItemTypeRoute;
import com.syrivan.skitudelibrary.Timeline.Timeline;
import com.syrivan.skitudelibrary.Timeline.TimelineItem;
import com.syrivan.skitudelibrary.TrackingActivities.TrackTypesDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TrackTypesDialog.TypeTrackSelectedCallback {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; they must
     * stay distinct or the wrong layout gets inflated.
     */
    private final int VIEW_TIMELINE = 0;
    private final int VIEW_PROGRESS = 1;
    private final int VIEW_PHOTO = 2;
    /**
     * Used for Glide, colors and strings, and cast to MainActivity when a resort name is tapped,
     * so it must be a MainActivity whenever resort links can be clickable.
     */
    Context context;
    Resources res;
    ArrayList<TimelineItem> timelineList;
    /**
     * Card width in pixels; every card height below is derived from it.
     */
    int screenWidth;
    private TimelineOnItemClickListener timelineItemClickListener;
    private GridOnItemClickListener gridItemClickListener;
    private FragmentManager fragmentManager;
    private SharedPreferences prefs;
    private String username;
    /**
     * Holds the track type last chosen in TrackTypesDialog, set in onValuesSet.
     */
    private String currentStat = "";
    /**
     * Decides between VIEW_PHOTO and VIEW_TIMELINE for non-null entries. Holders already created
     * keep their type until the rows are rebound.
     */
    private boolean isGrid;

    /**
     * The list is stored as given, not copied, so the adapter and the caller share the same
     * entries.
     */
    public GalleryAdapter(Context context, FragmentManager manager, ArrayList<TimelineItem> list, int screenWidth, String username, SharedPreferences prefs, boolean isGrid) {
        this.context = context;
        res = context.getResources();
        timelineList = list;
        this.username = username;
        this.screenWidth = screenWidth;
        fragmentManager = manager;
        this.prefs = prefs;
        this.isGrid = isGrid;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for an unknown viewType, which getItemViewType never produces.
        RecyclerView.ViewHolder vh = null;
        View view;
        switch (viewType) {
            case VIEW_TIMELINE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_timeline_track, parent, false);
                vh = new TimelineViewHolder(view);
                break;
            case VIEW_PROGRESS:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loadmore, parent, false);
                vh = new ProgressViewHolder(view);
                break;
            case VIEW_PHOTO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_gallery_item, parent, false);
                vh = new GalleryViewHolder(view);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Null entries are the loading rows, and the whole bind is skipped for them.
        final TimelineItem currentItem = timelineList.get(position);

        if (currentItem != null) {
            final String urlThumbnail = currentItem.getActivityThumbnail();

            if (holder instanceof TimelineViewHolder) {

                // UserName
                final String rowUsername = currentItem.getUserName();

                // Date
                String lastDataUpdate = DateAndTimeHelper.getDateTimeline(currentItem.getTimestamp(), context);
                ((TimelineViewHolder) holder).date.setText(lastDataUpdate);

                // Username
                ((TimelineViewHolder) holder).userName.setText(currentItem.getUserName());

                // Resort name
                String resortName = currentItem.getResortName();
                String city = currentItem.getCity();
                // Text fields may hold the literal string "null", so it is treated like a missing
                // value. The resort name wins over the city, and if neither is present the label
                // is blanked so a recycled view shows no stale text.
                if (resortName != null && !resortName.equals("null") && !resortName.isEmpty()) {
                    ((TimelineViewHolder) holder).resortName.setText(resortName);
                    // Only resorts allowed by shouldOpenResort get the blue color and a tap
                    // handler. The other branches reset the color and remove the listener, because
                    // recycled views would otherwise keep them.
                    if (shouldOpenResort(currentItem.getResort_id())) {
                        ((TimelineViewHolder) holder).resortName.setTextColor(ContextCompat.getColor(context, R.color.skitude_blau));
                        ((TimelineViewHolder) holder).resortName.setText(currentItem.getResortName());
                        ((TimelineViewHolder) holder).resortName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Needs the adapter's context to be the MainActivity that hosts
                                // the list.
                                MainActivity mainActivity = (MainActivity) context;
                                mainActivity.loadResortAndOpenMenuResort(currentItem.getResort_id());
                            }
                        });
                    } else {
                        ((TimelineViewHolder) holder).resortName.setTextColor(ContextCompat.getColor(context, R.color.text_gris));
                        ((TimelineViewHolder) holder).resortName.setOnClickListener(null);
                    }
                } else if (city != null && !city.equals("null") && !city.isEmpty()) {
                    String country = currentItem.getCountry();
                    if (country != null && !country.equals("null") && !country.isEmpty()) {
                        // For example, city "Lyon" with country "France" is shown as "Lyon
                        // (France)". Without a country only the city is shown.
                        city = city + " (" + country + ")";
                    }
                    ((TimelineViewHolder) holder).resortName.setText(city);
                    ((TimelineViewHolder) holder).resortName.setTextColor(ContextCompat.getColor(context, R.color.text_gris));
                    ((TimelineViewHolder) holder).resortName.setOnClickListener(null);
                } else {
                    ((TimelineViewHolder) holder).resortName.setText("");
                    ((TimelineViewHolder) holder).resortName.setTextColor(ContextCompat.getColor(context, R.color.text_gris));
                    ((TimelineViewHolder) holder).resortName.setOnClickListener(null);
                }

                // Show or hide the activity info (type, distance, drop and time)
                if (currentItem.getLayoutVisivility() == View.GONE)
                    ((TimelineViewHolder) holder).activityInfoLayout.setVisibility(View.GONE);
                else ((TimelineViewHolder) holder).activityInfoLayout.setVisibility(View.VISIBLE);

                int cellHeight;
                int placeHolderResource;

                // getLayout must not return null, since equals is called on it. Multiplying before
                // dividing keeps integer precision: with screenWidth 1080, vertical gives 1440,
                // horizontal 810 and any other value 1080*21/34 = 667.
                String cellOrientation = currentItem.getLayout();
                if (cellOrientation.equals("vertical")) {
                    cellHeight = screenWidth * 4 / 3;
                    placeHolderResource = R.drawable.placeholder_foto_v;
                    // The same params are built in all three branches so a recycled card never
                    // keeps the height from a previous orientation.
                    TableRow.LayoutParams params = new TableRow.LayoutParams(screenWidth, cellHeight);
                    ((TimelineViewHolder) holder).cardView.setLayoutParams(params);
                } else if (cellOrientation.equals("horizontal")) {
                    cellHeight = screenWidth * 3 / 4;
                    placeHolderResource = R.drawable.placeholder_foto_h;
                    TableRow.LayoutParams params = new TableRow.LayoutParams(screenWidth, cellHeight);
                    ((TimelineViewHolder) holder).cardView.setLayoutParams(params);
                } else {
                    cellHeight = screenWidth * 21 / 34;
                    placeHolderResource = R.drawable.placeholder_foto_q;
                    TableRow.LayoutParams params = new TableRow.LayoutParams(screenWidth, cellHeight);
                    ((TimelineViewHolder) holder).cardView.setLayoutParams(params);
                }

                // The avatar path is built from the adapter's username field as
                // avatar_<username>.jpg in internal storage. If the file cannot be loaded,
                // icon_profile is shown instead.
                Uri uri = Uri.fromFile(new File(StorageHelper.getInternalStorageDirectory(context) + "/avatar_" + username + ".jpg"));
                Glide.with(context).load(uri)
                        .asBitmap()
                        .error(R.drawable.icon_profile)
                        .centerCrop()
                        .into(new BitmapImageViewTarget(((TimelineViewHolder) holder).userImage) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                // Overriding setResource replaces Glide's plain bitmap with a
                                // circular drawable, so the avatar is drawn round while Glide
                                // still does the loading and center crop.
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                ((TimelineViewHolder) holder).userImage.setImageDrawable(circularBitmapDrawable);
                            }
                        });

                // Profile click listener
                ((TimelineViewHolder) holder).userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Compares with the username stored in preferences, which defaults to "".
                        // Tapping your own avatar does nothing. When nothing is stored, every
                        // avatar opens a profile.
                        if (!rowUsername.equals(prefs.getString("username", ""))) {
                            // User isn't the same as logged

                            // Set Bundle
                            Bundle bundleTimeLineRemoteProfile = new Bundle();
                            // Check if user is contact
                            boolean isContact = DataBaseHelperSkitudeFF.getInstance(context).isUserMyContact(rowUsername);
                            // The flag comes from the contacts database, so the profile screen can
                            // hide its add-contact button for users who are already contacts.
                            bundleTimeLineRemoteProfile.putBoolean("shouldRemoveAddContactButton", isContact);
                            // Set is profile view
                            bundleTimeLineRemoteProfile.putBoolean("isProfileView", true);
                            // Set username
                            bundleTimeLineRemoteProfile.putString("username", rowUsername);

                            // Create fragment
                            Timeline fragmentTimeline = new Timeline();
                            // The arguments must be set before the fragment is committed for
                            // Timeline to read them when it is created.
                            fragmentTimeline.setArguments(bundleTimeLineRemoteProfile);

                            // Start transaction
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            // Replace plus addToBackStack lets the back button return to this
                            // list.
                            ft.replace(R.id.main_container, fragmentTimeline, "fragmentTimeline");
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    }
                });

                // Activity image
                if (currentItem.isLocal()) { // Local image
                    Glide.with(context).load("file://" + currentItem.getImageUri().toString()).into(((TimelineViewHolder) holder).thumbnail);
                } else if (urlThumbnail != null && !urlThumbnail.isEmpty()) { // Image from server
                    Glide.with(context)
                            .load(urlThumbnail)
                            .asBitmap()
                            .placeholder(placeHolderResource)
                            .into(((TimelineViewHolder) holder).thumbnail);
                } else {
                    // Clearing first cancels any pending load on the recycled view, so a late
                    // image from an earlier row cannot land over the placeholder.
                    Glide.clear(((TimelineViewHolder) holder).thumbnail);
                    ((TimelineViewHolder) holder).thumbnail.setImageResource(placeHolderResource);
                }

                // Track info
                ((TimelineViewHolder) holder).activityInfoLayout.setVisibility(View.GONE);

                ((TimelineViewHolder) holder).iconDistance.setImageResource(0);
                ((TimelineViewHolder) holder).iconDrop.setImageResource(0);
                ((TimelineViewHolder) holder).iconTime.setImageResource(0);
                ((TimelineViewHolder) holder).activityImage.setImageResource(0);


            } else if (holder instanceof GalleryViewHolder) { // View holder Gallery
                // Grid thumbnails are decoded at 100x100 px. A tile with no URL is left empty.
                if (urlThumbnail != null && !urlThumbnail.isEmpty())
                    Glide.with(context).load(urlThumbnail).override(100, 100).into(((GalleryViewHolder) holder).image);
                else {
                    // Same cancel step as for cards, then the tile is emptied so a recycled tile
                    // shows no old photo.
                    Glide.clear(((GalleryViewHolder) holder).image);
                    ((GalleryViewHolder) holder).image.setImageDrawable(null);
                }

            } else { // Holder Progress
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the null loading entries, since each one is a row.
        return timelineList.size();
    }

    @Override
    public void onValuesSet(ItemTypeRoute item) {
        // Callback from TrackTypesDialog. It stores the chosen type and refreshes only the row at
        // position 0.
        currentStat = item.getType();
        notifyItemChanged(0);
    }

    // Interfaces
    public interface TimelineOnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface GridOnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setTimelineOnItemClickListener(TimelineOnItemClickListener mItemClickListener) {
        this.timelineItemClickListener = mItemClickListener;
    }

    public void setGridOnItemClickListener(GridOnItemClickListener mItemClickListener) {
        this.gridItemClickListener = mItemClickListener;
    }

    /**
     * This and the other list helpers below change the shared list without notifying, so the
     * caller must call notifyDataSetChanged or a matching notify method afterwards.
     */
    public void clear() {
        timelineList.clear();
    }

    public void addItem(TimelineItem item) {
        timelineList.add(item);
    }

    public void addItemAtPosition(TimelineItem item, int position) {
        // Throws IndexOutOfBoundsException if position is below 0 or greater than the list size.
        timelineList.add(position, item);
    }


    public void removeItem(int position) {
        // Removes by index, so later rows shift down by one.
        timelineList.remove(position);
    }

    public TimelineItem getItemAtPosition(int position) {
        return timelineList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // null maps to VIEW_PROGRESS. Otherwise isGrid picks VIEW_PHOTO over VIEW_TIMELINE. For
        // example, a non-null entry with isGrid false gives VIEW_TIMELINE.
        return (timelineList.get(position) != null ? (isGrid) ? VIEW_PHOTO : VIEW_TIMELINE : VIEW_PROGRESS);
    }

    /**
     * An inner, non-static class, so that its click handler can reach the adapter's timeline
     * listener.
     */
    public class TimelineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView userImage;
        ImageView activityImage;
        ImageView thumbnail;
        RelativeLayout cardView;
        TextView userName;
        TextView trackType;
        TextView resortName;
        TextView distance;
        TextView drop;
        TextView time;
        ImageView iconTime;
        ImageView iconDrop;
        ImageView iconDistance;
        LinearLayout activityInfoLayout;
        TextView date;

        public TimelineViewHolder(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.username);
            resortName = (TextView) itemView.findViewById(R.id.resort_name);
            trackType = (TextView) itemView.findViewById(R.id.track_type);
            distance = (TextView) itemView.findViewById(R.id.track_distance);
            drop = (TextView) itemView.findViewById(R.id.track_drop);
            time = (TextView) itemView.findViewById(R.id.track_time);
            userImage = (ImageView) itemView.findViewById(R.id.user_photo);
            activityImage = (ImageView) itemView.findViewById(R.id.activity_image);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            iconDistance = (ImageView) itemView.findViewById(R.id.imageView_distance);
            iconDrop = (ImageView) itemView.findViewById(R.id.imageView_drop);
            iconTime = (ImageView) itemView.findViewById(R.id.imageView_time);
            activityInfoLayout = (LinearLayout) itemView.findViewById(R.id.activity_info);
            date = (TextView) itemView.findViewById(R.id.date_text);
            cardView = (RelativeLayout) itemView.findViewById(R.id.card_view);
            // The whole card is the tap target. Avatar and resort name clicks are handled
            // separately in onBindViewHolder.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (timelineItemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a change is
                // pending, so listeners should check the position before using it.
                timelineItemClickListener.onItemClick(itemView, getAdapterPosition());
            }
        }
    }

    /**
     * Static because it needs nothing from the adapter, only its progress bar.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * An inner class, like the card holder, so that it can reach the grid listener.
     */
    public class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            // Uses the same thumbnail id as the card layout, but inside card_gallery_item.
            image = (ImageView) itemView.findViewById(R.id.thumbnail);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (gridItemClickListener != null) {
                gridItemClickListener.onItemClick(itemView, getAdapterPosition());
            }
        }
    }

    /**
     * Returns false unless app_type is "Skitude". If legal_name is also "Skitude", every resort is
     * allowed. Otherwise the resort must appear in the id list from the data database.
     */
    public boolean shouldOpenResort(int resortId) {

        boolean shouldOpenResort = false;

        if (context.getString(R.string.app_type).equals("Skitude")) { // Skitude

            // Tool
            if (!res.getString(R.string.legal_name).equals("Skitude")) {
                // A linear search that stops at the first match. With ids [12, 40] and resortId
                // 40, it returns true at i = 1. An empty list returns false.
                for (int i = 0; i < DataBaseHelperSkitudeData.getInstance(context).getIdsArray().size(); i++) {
                    if (resortId == DataBaseHelperSkitudeData.getInstance(context).getIdsArray().get(i)) {
                        shouldOpenResort = true;
                        break;
                    }
                }
            } else // Skitude
                shouldOpenResort = true;
        }
        return shouldOpenResort;
    }

    public boolean isGrid() {
        return isGrid;
    }

    /**
     * Does not notify. Existing rows keep their old layout until the adapter is refreshed and
     * getItemViewType is asked again.
     */
    public void setGrid(boolean grid) {
        isGrid = grid;
    }
}
