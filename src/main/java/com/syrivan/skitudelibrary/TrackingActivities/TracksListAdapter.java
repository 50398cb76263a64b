/*
 * Feeds a RecyclerView from a list of TimelineItem entries. A null entry stands for a load-more
 * row shown as a progress bar, and every other entry becomes a track card. getItemViewType picks
 * the row kind from whether the entry is null, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills a card with date, place, stats, a circular avatar and a thumbnail,
 * loading images through Glide. The adapter keeps the same ArrayList it was given, and its add,
 * remove and clear helpers change it without calling any notify method, so the caller has to
 * notify the RecyclerView itself. Taps on a card go to the listener set by setOnItemClickListener,
 * while taps on the place name or the avatar open a resort menu or a profile Timeline fragment.
 */
package com.syrivan.skitudelibrary.TrackingActivities;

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
import android.util.Log;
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
import com.syrivan.skitudelibrary.Utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;
import java.util.ArrayList;

/**
 * Adaptador de timeline (donde se muestran los tracks)
 */
public class TracksListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements TrackTypesDialog.TypeTrackSelectedCallback {

    /**
     * Stays null until setOnItemClickListener is called; the card click handler checks for null,
     * so taps are ignored until then.
     */
    private OnItemClickListener mItemClickListener;
    /**
     * Same list object the caller passed in, so changes on either side are shared; null entries
     * mark progress rows.
     */
    private ArrayList<TimelineItem> timelineList;
    /**
     * Width in pixels that every card takes; its height is derived from it in onBindViewHolder.
     */
    private int screenWidth;
    private Resources res;
    private Context context;
    private String username;
    private FragmentManager fragmentManager;
    /**
     * Read only for the "username" key, to tell the signed-in user's own avatar from other users'
     * avatars.
     */
    private SharedPreferences prefs;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; the two
     * must match.
     */
    private final int VIEW_TIMELINE = 0, VIEW_PROGRESS = 1;

    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }

    /**
     * Holds the spinner of the load-more row; onBindViewHolder sets nothing on it.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Inner (non-static) class so onClick can read the adapter's current mItemClickListener at tap
     * time.
     */
    private class TimelineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView userName;
        TextView resortName;
        TextView trackType;
        TextView distance;
        TextView drop;
        TextView time;
        TextView date;
        ImageView iconDistance;
        ImageView iconDrop;
        ImageView iconTime;
        ImageView userImage;
        ImageView activityImage;
        ImageView thumbnail;
        RelativeLayout cardView;
        LinearLayout activityInfoLayout;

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
            // The whole card is the click target, and the listener gets the card view rather than
            // the tapped child.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mItemClickListener != null){
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the item was
                // removed and layout has not caught up, and that value is passed through
                // unchanged.
                mItemClickListener.onItemClick(itemView, getAdapterPosition());
            }
        }
    }

    /**
     *
     * @param c Contexto
     * @param fm FragmentManager
     * @param timelineItems Lista de tracks: TimelineItem
     * @param width Ancho de la pantalla
     */
    public TracksListAdapter(Context c, FragmentManager fm, ArrayList<TimelineItem> timelineItems, int width,
                             String usernameValue, SharedPreferences preferences){
        context = c;
        res = context.getResources();
        timelineList = timelineItems;
        username = usernameValue;
        screenWidth = width;
        fragmentManager = fm;
        prefs = preferences;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any viewType other than the two codes, but getItemViewType only ever
        // returns those two.
        RecyclerView.ViewHolder vh = null;
        View v;
        switch (viewType) {
            case VIEW_TIMELINE:
                // attachToRoot is false because RecyclerView attaches the row itself; the parent
                // is still passed so the layout params are resolved.
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_timeline_track, parent, false);
                vh = new TimelineViewHolder(v);
                break;

            case VIEW_PROGRESS:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_loadmore, parent, false);

                vh = new ProgressViewHolder(v);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Read before the holder type check; for a progress row this is null and is never used.
        final TimelineItem currentItem = timelineList.get(position);
        if(holder instanceof TimelineViewHolder) {
            String urlThumbnail = currentItem.getActivityThumbnail();
            final String rowUsername = currentItem.getUserName();
            //Se muestra el nombre del usuario, el resort y la fecha
            String lastDataUpdate = DateAndTimeHelper.getDateTimeline(currentItem.getTimestamp(), context);

            ((TimelineViewHolder) holder).date.setText(lastDataUpdate);
            ((TimelineViewHolder) holder).userName.setText(currentItem.getUserName());

            String resortName = currentItem.getResortName();
            String city = currentItem.getCity();
            // The literal text "null" is treated like a missing value, as are null and empty
            // strings; the same test applies to city and country.
            if(resortName != null && !resortName.equals("null") && !resortName.isEmpty()) {
                ((TimelineViewHolder) holder).resortName.setText(resortName);
                //Si el resort se puede abrir, el resortName se muestra en skitude_blau y es clicable
                if (shouldOpenResort(currentItem.getResort_id())) {
                    ((TimelineViewHolder) holder).resortName.setTextColor(ContextCompat.getColor(context, R.color.skitude_blau));
                    ((TimelineViewHolder) holder).resortName.setText(currentItem.getResortName());
                    ((TimelineViewHolder) holder).resortName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Needs the adapter's context to be a MainActivity; any other Context
                            // throws ClassCastException on tap.
                            MainActivity mainActivity = (MainActivity) context;
                            mainActivity.loadResortAndOpenMenuResort(currentItem.getResort_id());
                        }
                    });
                } else {
                    ((TimelineViewHolder) holder).resortName.setTextColor(ContextCompat.getColor(context, R.color.text_gris));
                    ((TimelineViewHolder) holder).resortName.setOnClickListener(null);
                }
            } else if(city != null && !city.equals("null") && !city.isEmpty()){
                // Example: city "Oslo" and country "Norway" show as "Oslo (Norway)"; without a
                // country only "Oslo" is shown.
                String country = currentItem.getCountry();
                if(country != null && !country.equals("null") && !country.isEmpty()){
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

            // Only View.GONE hides the stats block; every other value, INVISIBLE included, shows
            // it.
            if (currentItem.getLayoutVisivility() == View.GONE)
                ((TimelineViewHolder) holder).activityInfoLayout.setVisibility(View.GONE);
            else
                ((TimelineViewHolder) holder).activityInfoLayout.setVisibility(View.VISIBLE);

            //La celda ocupa todo el ancho de pantalla con proporción 34:21
            int width = screenWidth;
            // Integer math truncates: a width of 1080 gives 1080 * 21 = 22680, and 22680 / 34 =
            // 667.
            int height = width * 21 / 34;
            TableRow.LayoutParams params = new TableRow.LayoutParams(width, height);
            ((TimelineViewHolder) holder).cardView.setLayoutParams(params);

            //Avatar del usuario, recortado en círculo
            File myIcon = new File(StorageHelper.getInternalStorageDirectory(context) + "/avatar_" + rowUsername + ".jpg");
            // The avatar is read from a local file named avatar_<username>.jpg in internal
            // storage, not from the network.
            Uri uri = Uri.fromFile(myIcon);
            Glide.with(context)
                    .load(uri)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(((TimelineViewHolder) holder).userImage) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // Overrides the default bitmap set so the decoded avatar is shown as a
                            // circular drawable.
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            ((TimelineViewHolder) holder).userImage.setImageDrawable(circularBitmapDrawable);
                        }
                    });
            //Al clicar sobre la imagen, se muestra el perfil del usuario (siempre que no
            //sea el propio usuario)
            ((TimelineViewHolder) holder).userImage.setOnClickListener(new View.OnClickListener() {
                // The listener is replaced on each bind, so it always captures the row's current
                // rowUsername.
                @Override
                public void onClick(View v) {
                    // Tapping one's own avatar does nothing; with no stored username the default
                    // "" is compared instead.
                    if (!rowUsername.equals(prefs.getString("username", ""))) {
                        Bundle bundleTimeLineRemoteProfile = new Bundle();
                        //Se consulta en la bbdd SkitudeFF si ya es contacto
                        boolean isContact = DataBaseHelperSkitudeFF.getInstance(context).isUserMyContact(rowUsername);
                        bundleTimeLineRemoteProfile.putBoolean("shouldRemoveAddContactButton", isContact);
                        bundleTimeLineRemoteProfile.putBoolean("isProfileView", true);
                        bundleTimeLineRemoteProfile.putString("username", rowUsername);
                        Timeline fragmentTimeline = new Timeline();
                        fragmentTimeline.setArguments(bundleTimeLineRemoteProfile);
                        // Replacing main_container and adding to the back stack lets Back return
                        // to this list.
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        // Replace the contents of the container with the new fragment
                        ft.replace(R.id.main_container, fragmentTimeline, "fragmentTimeline");
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
            });


            //Se muestra el icono de actividad, el tipo de track y la distancia(si la hay)

            //Puede haber tracks sin distancia
            if (currentItem.getDistance() != null && !currentItem.getDistance().isEmpty()) {
                ((TimelineViewHolder) holder).iconDistance.setImageResource(R.drawable.icon_distance);
                ((TimelineViewHolder) holder).distance.setText(currentItem.getDistance());
            } else {
                ((TimelineViewHolder) holder).iconDistance.setImageResource(0);
                ((TimelineViewHolder) holder).distance.setText("");
            }
            // Logs the raw time string of each bound card.
            Log.i("Tram", "timestamp: " + currentItem.getTime());
            // Each stat branch clears the icon (resource 0) and the text when the value is empty,
            // because recycled holders would otherwise keep the previous row's values.
            if (currentItem.getTime() != null && !currentItem.getTime().isEmpty()) {
                ((TimelineViewHolder) holder).iconTime.setImageResource(R.drawable.icon_time);
                ((TimelineViewHolder) holder).time.setText(currentItem.getTime());
            } else {
                ((TimelineViewHolder) holder).iconTime.setImageResource(0);
                ((TimelineViewHolder) holder).time.setText("");
            }

            //Se muestra el icono de la actividad y el tipo de track
            if (currentItem.getTrackType() != null && !currentItem.getTrackType().isEmpty()) {
                ((TimelineViewHolder) holder).activityImage.setImageResource(Utils.getTrackTypeIcon(currentItem.getTrackType(), res, context.getPackageName()));
                ((TimelineViewHolder) holder).trackType.setText(Utils.getTrackTypeTranslated(currentItem.getTrackType(), res, context.getPackageName()));
            } else {
                ((TimelineViewHolder) holder).activityImage.setImageResource(0);
                ((TimelineViewHolder) holder).trackType.setText("");
            }

            //Si la urlThumbnail del timeline es null/vacía, se muestra la imagen por defecto
            if (urlThumbnail == null || urlThumbnail.isEmpty()) {
                // Cancels any load still pending for this recycled view, so an older thumbnail
                // cannot replace the placeholder after it is set.
                Glide.clear(((TimelineViewHolder) holder).thumbnail);
                ((TimelineViewHolder) holder).thumbnail.setImageResource(R.drawable.placeholder_track);
            } else
                Glide.with(context).load(urlThumbnail).fitCenter().crossFade()
                        .placeholder(R.drawable.placeholder_track)
                        .error(R.drawable.placeholder_track)
                        .into(((TimelineViewHolder) holder).thumbnail);
        }
    }

    @Override
    public int getItemCount() {
        // Counts progress placeholders too, since they are null entries of the same list.
        return timelineList.size();
    }

    @Override
    public void onValuesSet(ItemTypeRoute name) {
        // Ignores the selected type and only redraws the row at position 0.
        notifyItemChanged(0);
    }

    /**
     * Establece el Listener para el clic sobre el item.
     */
    public void setOnItemClickListener(final OnItemClickListener listener){
        // Replaces any previous listener; passing null turns card clicks off.
        this.mItemClickListener = listener;
    }

    public void clear() {
        // None of the list mutators notify the adapter; the caller must call notifyDataSetChanged
        // or the matching notifyItem method afterwards.
        timelineList.clear();
    }

    public void addItem(TimelineItem item) {
        timelineList.add(item);
    }

    public void addItemAtPosition(TimelineItem item, int position) {
        // Shifts later items down; a position outside 0..size throws IndexOutOfBoundsException.
        timelineList.add(position, item);
    }

    public void removeItem(int position) {
        // Shifts later items up by one; an out-of-range position throws IndexOutOfBoundsException.
        timelineList.remove(position);
    }

    public TimelineItem getItemAtPosition(int position) {
        // Can return null when the position holds a progress placeholder.
        return timelineList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Null means a load-more row: adding a null entry shows a spinner, and removing it hides
        // the spinner.
        return timelineList.get(position) != null ? VIEW_TIMELINE : VIEW_PROGRESS;
    }

    /**
     * Indica si el resort del track se puede abrir desde la app.
     * @param resortId El resort_id del track en la bbdd.
     */
    public boolean shouldOpenResort(int resortId) {
        // False unless the app_type string is "Skitude"; when legal_name is also "Skitude" every
        // resort opens, otherwise only ids found in the Skitude data database do.
        boolean openResort = false;
        if (context.getString(R.string.app_type).equals("Skitude")) {
            if(res.getString(R.string.legal_name).equals("Skitude"))
                openResort = true;
            else {
                // Queries getIdsArray on each pass and stops at the first match; an empty id list
                // leaves the result false.
                for (int i = 0; i < DataBaseHelperSkitudeData.getInstance(context).getIdsArray().size(); i++) {
                    if (resortId == DataBaseHelperSkitudeData.getInstance(context).getIdsArray().get(i)) {
                        openResort = true;
                        break;
                    }
                }
            }
        }
        return openResort;
    }
}
