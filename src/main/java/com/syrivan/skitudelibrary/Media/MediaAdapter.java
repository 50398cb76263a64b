/*
 * Binds a list of MediaItem objects into RecyclerView rows that all use the list_item_media
 * layout, each showing an image, a play or photo icon, a name and an updated label. The owning
 * fragment passes a mode string, "webcam" or "video", at construction, and onBindViewHolder reads
 * it on every bind to pick which fields are shown and which fallback drawables are used. Images
 * load asynchronously through Glide into the row's ImageView. The adapter keeps the caller's list
 * itself, so its count and items always follow that list.
 */
package com.syrivan.skitudelibrary.Media;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrivan.skitudelibrary.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The caller's list is stored as passed, so clear() also empties the list held by the
     * fragment, and changes made there show up here.
     */
    private ArrayList<MediaItem> mediaItems;

    /**
     * Chooses the bind branch: only "webcam" and "video" fill a row, and with any other value rows
     * stay as inflated.
     */
    private String type = "";

    public MediaAdapter(Context context, ArrayList<MediaItem> mediaItems, String type) {
        this.mediaItems = mediaItems;
        this.context = context;
        this.type = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; viewType is ignored
        // since every row uses the same layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_media, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MediaViewHolder) {

            // Every branch sets both the visible and the hidden state of each view, because
            // holders are recycled and would otherwise keep a previous item's state.
            if (type.equals("webcam")) {
                MediaItem mediaItem = getItemAtPosition(position);
                String nameString = mediaItem.getName();

                // The type is null-checked before equals; only "streaming" items show the play
                // icon, and other items hide it and drop the background (resource 0) so a reused
                // row loses the old icon.
                if (mediaItem.getType() != null && mediaItem.getType().equals("streaming")) {
                    ((MediaViewHolder) holder).playButton.setVisibility(View.VISIBLE);
                    ((MediaViewHolder) holder).playButton.setBackgroundResource(R.drawable.resource_play);
                } else {
                    ((MediaViewHolder) holder).playButton.setVisibility(View.GONE);
                    ((MediaViewHolder) holder).playButton.setBackgroundResource(0);
                }


                //SET NAME
                if (nameString != null && !nameString.isEmpty()) {
                    ((MediaViewHolder) holder).mediaName.setVisibility(View.VISIBLE);
                    ((MediaViewHolder) holder).mediaName.setText(nameString);
                } else {
                    ((MediaViewHolder) holder).mediaName.setVisibility(View.GONE);
                }

                //SET UPDATED
                String updated = mediaItem.getUpdated();
                // Hidden when null or empty, so a row whose item has no update time takes no space
                // for the label.
                if (updated != null && !updated.isEmpty()) {
                    ((MediaViewHolder) holder).mediaUpdated.setVisibility(View.VISIBLE);
                    ((MediaViewHolder) holder).mediaUpdated.setText(updated);
                } else {
                    ((MediaViewHolder) holder).mediaUpdated.setVisibility(View.GONE);
                }

                //GET IMAGE FROM URL
                String url = mediaItem.getImage_url();
                if (url != null && !url.isEmpty()) {
                    // While loading, the default webcam drawable is shown, and the separate error
                    // drawable replaces it if the load fails.
                    Glide.with(context)
                            .load(url)
                            .placeholder(R.drawable.resource_webcamdefecte)
                            .error(R.drawable.resource_webcamerror)
                            .into(((MediaViewHolder) holder).mediaImage);
                } else {
                    // Clearing cancels any load still pending for this reused ImageView, so an
                    // earlier item's image cannot arrive after the default drawable is set.
                    Glide.clear(((MediaViewHolder) holder).mediaImage);
                    ((MediaViewHolder) holder).mediaImage.setImageResource(R.drawable.resource_webcamdefecte);
                }
            } else if (type.equals("video")) {
                // In video mode the item's type chooses between the view-photo icon and the play
                // icon, and the icon's visibility is left as inflated.
                MediaItem mediaItem = getItemAtPosition(position);
                ((MediaViewHolder) holder).mediaName.setText(mediaItem.getName());
                ((MediaViewHolder) holder).mediaUpdated.setText(mediaItem.getUpdated());

                String nameString = mediaItem.getName();

                // Photo items get the view-photo icon, the others the play overlay.
                if(mediaItem.getType().equals("photo"))
                    ((MediaViewHolder) holder).playButton.setBackgroundResource(R.drawable.resource_viewphoto);
                else
                    ((MediaViewHolder) holder).playButton.setBackgroundResource(R.drawable.resource_play);

                if (nameString.isEmpty()) {
                    ((MediaViewHolder) holder).mediaName.setVisibility(View.GONE);
                } else {
                    ((MediaViewHolder) holder).mediaName.setVisibility(View.VISIBLE);
                    ((MediaViewHolder) holder).mediaName.setText(mediaItem.getName());
                }

                //SET UPDATED
                String updated = mediaItem.getUpdated();
                if (updated != null && !updated.isEmpty()) {
                    ((MediaViewHolder) holder).mediaUpdated.setVisibility(View.VISIBLE);
                    ((MediaViewHolder) holder).mediaUpdated.setText(updated);
                } else {
                    ((MediaViewHolder) holder).mediaUpdated.setVisibility(View.GONE);
                }


                String path = mediaItem.getImage_url();
                if (path != null && !path.isEmpty()) {
                    // Here the same default drawable serves as both placeholder and error image.
                    Glide.with(context)
                            .load(path)
                            .error(R.drawable.resource_webcamdefecte)
                            .placeholder(R.drawable.resource_webcamdefecte)
                            .into(((MediaViewHolder) holder).mediaImage);
                } else {
                    // Same reason as in webcam mode: a pending load for the recycled view is
                    // cancelled before the default is shown.
                    Glide.clear(((MediaViewHolder) holder).mediaImage);
                    ((MediaViewHolder) holder).mediaImage.setImageResource(R.drawable.resource_webcamdefecte);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so the count matches the list even after it is cleared or
        // changed elsewhere.
        return mediaItems.size();
    }

    public void clear() {
        // Only the list is emptied; RecyclerView is not notified here, so the caller must refresh
        // the adapter for rows to disappear.
        mediaItems.clear();
    }

    public MediaItem getItemAtPosition(final int position) {
        // Positions come from RecyclerView and must lie in 0..size-1; ArrayList.get throws for any
        // other index.
        return mediaItems.get(position);
    }


    /**
     * Looks up the four child views once per inflated row, so binding only sets data and does not
     * search the view tree again.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder {

        ImageView mediaImage;
        ImageView playButton;
        TextView mediaName;
        TextView mediaUpdated;

        /**
         * @param itemView inflated view in adapter
         */
        public MediaViewHolder(final View itemView) {
            super(itemView);

            mediaImage = (ImageView) itemView.findViewById(R.id.mediaImage);
            playButton = (ImageView) itemView.findViewById(R.id.playButton);
            // The name label lives under the id mediaTitle in the layout.
            mediaName = (TextView) itemView.findViewById(R.id.mediaTitle);
            mediaUpdated = (TextView) itemView.findViewById(R.id.mediaUpdated);
        }
    }
}
