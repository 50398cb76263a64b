/*
 * Binds a mixed list of timeline entries to a RecyclerView: track and gallery cards, loading rows
 * for null entries, and, in profile view, a profile header at position 0. Callers fill the list
 * through the add, remove and clear helpers and must send the RecyclerView notify calls
 * themselves, since those helpers send none. getItemViewType picks a row kind, onCreateViewHolder
 * inflates its layout, and onBindViewHolder fills it from the TimelineItem. The header bind reads
 * the profile JSON into a stats page and a radar chart page of a ViewPager, and wires buttons that
 * replace the main container with other fragments. Three fields carry state between binds:
 * currentStat (the chosen activity, set by the track type dialog callback, which then rebinds
 * position 0), categories (the activity names handed to that dialog) and imageAvatar (reused by
 * the rankings buttons).
 */
package com.syrivan.skitudelibrary.Timeline;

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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Challenges.Challenges;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeFF;
import com.syrivan.skitudelibrary.FamilyAndFriends.FFTabs;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.StorageHelper;
import com.syrivan.skitudelibrary.Images.SkitudeGallery;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.Picker.PickerFavs;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Rankings.Rankings;
import com.syrivan.skitudelibrary.Routes.ItemTypeRoute;
import com.syrivan.skitudelibrary.Statistics.Statistics;
import com.syrivan.skitudelibrary.TrackingActivities.SkitudeTracksList;
import com.syrivan.skitudelibrary.TrackingActivities.TrackTypesDialog;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.signature.StringSignature;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the track type dialog callback so that a chosen activity can come back into the
 * header through onValuesSet.
 */
public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TrackTypesDialog.TypeTrackSelectedCallback {

    /**
     * Row kind codes returned by getItemViewType and switched on in onCreateViewHolder; each must
     * map to a case there to get a holder.
     */
    private final int VIEW_TIMELINE = 0;
    private final int VIEW_PROGRESS = 1;
    private final int VIEW_HEADER = 2;
    private final int VIEW_PHOTO = 3;
    /**
     * Backing list; a null entry stands for a loading row, and in profile view index 0 holds the
     * profile header item.
     */
    ArrayList<TimelineItem> timelineList;
    OnItemClickListener mItemClickListener;
    /**
     * When true, position 0 is bound as the profile header instead of a timeline card.
     */
    boolean isProfileView;
    String username;
    /**
     * Chooses between own-profile behaviour (local avatar file, tracks list, gallery, contacts)
     * and the remote-profile behaviour in the header buttons.
     */
    boolean isOwnProfile;
    /**
     * Card width in pixels; card heights in onBindViewHolder are derived from it.
     */
    int screenWidth;
    Context context;
    FragmentManager fragmentManager;
    boolean isGrid;
    Resources res;
    /**
     * Avatar URL read from the profile JSON during the header bind; the rankings buttons pass it
     * on only when it is non-empty, and it keeps its last value if a later bind fails to read it.
     */
    String imageAvatar = "";
    /**
     * Activity whose stats and radar are shown in the header; empty means take the profile's
     * main_activity on the next bind.
     */
    String currentStat = "";
    boolean spinnerEnabled = false;
    /**
     * Rebuilt on every header bind: first the current activity, then the names of the other
     * activities, and handed to the track type dialog.
     */
    ArrayList<String> categories;
    /**
     * Read for the signed-in "username" and for "seasonMode", which defaults to "winter" when
     * absent.
     */
    SharedPreferences prefs;

    /**
     * Only stores its arguments; the list starts empty, so nothing shows until items are added and
     * the RecyclerView is notified.
     */
    public TimelineAdapter(Context context, FragmentManager fm, int screenWidth, String username, boolean isProfileView, boolean showOwnProfileButtons, SharedPreferences prefs) {
        this.context = context;
        res = context.getResources();
        timelineList = new ArrayList<>();
        this.username = username;
        this.isProfileView = isProfileView;
        this.isOwnProfile = showOwnProfileButtons;
        this.screenWidth = screenWidth;
        fragmentManager = fm;
        this.prefs = prefs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup mainList, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case VIEW_TIMELINE:
                View vTimeline = LayoutInflater.from(mainList.getContext()).inflate(R.layout.card_timeline_track, mainList, false);
                vh = new TimelineViewHolder(vTimeline);
                break;
            case VIEW_PROGRESS:
                View vProgress = LayoutInflater.from(mainList.getContext()).inflate(R.layout.list_item_loadmore, mainList, false);
                vh = new ProgressViewHolder(vProgress);
                break;
            case VIEW_HEADER:
                View vHeader = LayoutInflater.from(mainList.getContext()).inflate(R.layout.card_profile, mainList, false);
                vh = new ProfileViewHolder(vHeader);
                break;
            default:
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final TimelineItem currentItem = timelineList.get(position);
        if (holder instanceof TimelineViewHolder){
            String type = currentItem.getType();
            String distance, drop, time, trackType, resortName, city, country, imageUrlOrPath, userImageUrlOrPath, lastDataUpdate;
            final String rowUsername;

            imageUrlOrPath = currentItem.getActivityThumbnail();
            rowUsername = currentItem.getUserName();
            boolean isLocal = currentItem.isLocal();

            // The item timestamp is formatted into the card's date text through the date helper,
            // using the context for locale and resources.
            lastDataUpdate = DateAndTimeHelper.getDateTimeline(currentItem.getTimestamp(), context);
            ((TimelineViewHolder)holder).date.setText(lastDataUpdate);

            ((TimelineViewHolder)holder).userName.setText(currentItem.getUserName());

            // The literal string "null" is treated like a missing value below, as is an empty
            // string.
            resortName = currentItem.getResortName();
            city = currentItem.getCity();

            // PRIMER COMPROBAMOS SI HAY NOMBRE DE RESORT EN EL ITEM
            if(resortName != null && !resortName.equals("null") && !resortName.isEmpty()) {

                // HACEMOS QUE SEA UN BOTÓN SI NOSOTROS TENEMOS UN VIEW EN LA SKITUDELIBRARY CORRESPONDIENTE A ESE RESORT
                ((TimelineViewHolder) holder).resortName.setText(resortName);
                // Only resorts that shouldOpenResort accepts get the blue colour and a click
                // listener; every branch sets text, colour and listener, so a recycled card never
                // keeps a link from the row it showed before.
                if (shouldOpenResort(currentItem.getResort_id())) {
                    ((TimelineViewHolder) holder).resortName.setTextColor(ContextCompat.getColor(context,R.color.skitude_blau));

                    resortName = currentItem.getResortName();
                    ((TimelineViewHolder) holder).resortName.setText(resortName);
                    ((TimelineViewHolder) holder).resortName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // The context must be a MainActivity, or this cast throws a
                                // ClassCastException when the name is tapped.
                                MainActivity ma = (MainActivity) context;
                                ma.loadResortAndOpenMenuResort(currentItem.getResort_id());
                        }
                    });
                } else {
                    // SERÁ UN TEXT VIEW NORMAL EN CASO CONTRARIO
                    ((TimelineViewHolder) holder).resortName.setTextColor(ContextCompat.getColor(context,R.color.text_gris));
                    ((TimelineViewHolder) holder).resortName.setOnClickListener(null);
                }
            // EN CASO DE NO HABER NOMBRE DE RESORT, UTILIZARÁ LA CIUDAD
            } else if(city != null && !city.equals("null") && !city.isEmpty()) {
                // LE AÑADIRÁ EL PAÍS Y SERÁ UN TEXT VIEW
                country = currentItem.getCountry();
                // The country is added in brackets only when it too is present: city "Lleida" and
                // country "Spain" give "Lleida (Spain)", while a missing country leaves just
                // "Lleida".
                if (country != null && !country.equals("null") && !country.isEmpty()) {
                    city = city + " (" + country + ")";
                }
                ((TimelineViewHolder)holder).resortName.setText(city);
                ((TimelineViewHolder)holder).resortName.setTextColor(ContextCompat.getColor(context,R.color.text_gris));
                ((TimelineViewHolder)holder).resortName.setOnClickListener(null);
            } else {
                // EN CASO DE NO HABER NI RESORT NI CIUDAD NO PONEMOS NADA
                ((TimelineViewHolder)holder).resortName.setText("");
                ((TimelineViewHolder)holder).resortName.setTextColor(ContextCompat.getColor(context,R.color.text_gris));
                ((TimelineViewHolder)holder).resortName.setOnClickListener(null);
            }

            // EN CASO DE NO HABER DATOS REALES EN EL TRACK
            if (currentItem.getLayoutVisivility() == View.GONE) {
                ((TimelineViewHolder)holder).activityInfoLayout.setVisibility(View.GONE);
            } else {
                // SINO, HAY DATOS
                ((TimelineViewHolder)holder).activityInfoLayout.setVisibility(View.VISIBLE);
            }

            // Tracks keep the visibility set just above; the type branch below hides the info
            // block for other items.
            int placeHolderResource = 0;
            // DETERMINAMOS EL PLACEHOLDER ASI COMO EL TAMAÑO SEGÚN ORIENTACION, Y LO ASIGNAMOS AL DIBUJO DE LA MINIATURA
            String cellOrientation = currentItem.getLayout();
            // getLayout must not return null here. The height is derived from the width with
            // integer arithmetic, multiplying before dividing; for screenWidth 1080 a vertical
            // card is 1080*4/3 = 1440 pixels high.
            if (cellOrientation.equals("vertical")) {
                int cellHeight = screenWidth * 4 / 3;
                placeHolderResource = R.drawable.placeholder_foto_v;
                TableRow.LayoutParams params = new TableRow.LayoutParams(screenWidth, cellHeight);
                ((TimelineViewHolder)holder).cardView.setLayoutParams(params);
            } else if (cellOrientation.equals("horizontal")) {
                // Horizontal cards use the inverse ratio: 1080*3/4 = 810 pixels for a 1080 pixel
                // width.
                int cellHeight = screenWidth * 3 / 4;
                placeHolderResource = R.drawable.placeholder_foto_h;
                TableRow.LayoutParams params = new TableRow.LayoutParams(screenWidth,cellHeight);
                ((TimelineViewHolder)holder).cardView.setLayoutParams(params);
            } else {
                // Any other layout value falls here: 1080*21/34 = 22680/34, which truncates to 667
                // pixels.
                int cellHeight = screenWidth * 21 / 34;
                placeHolderResource = R.drawable.placeholder_foto_q;
                TableRow.LayoutParams params = new TableRow.LayoutParams(screenWidth,cellHeight);
                ((TimelineViewHolder)holder).cardView.setLayoutParams(params);
            }

            // CARGAR AVATAR DEL USUARIO
            userImageUrlOrPath = currentItem.getUserImageUrlOrPath();
            // A local avatar path is wrapped in a file Uri, while a remote one is passed to Glide
            // as a string; both paths end in setResource, which swaps the bitmap for a circular
            // drawable.
            if (userImageUrlOrPath != null && !userImageUrlOrPath.isEmpty()) {
                if (isLocal) {
                    Uri u = Uri.fromFile(new File(userImageUrlOrPath));
                    Glide.with(context).load(u).asBitmap().centerCrop().into(new BitmapImageViewTarget(((TimelineViewHolder)holder).userImage) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            ((TimelineViewHolder)holder).userImage.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                } else {
                    Glide.with(context).load(userImageUrlOrPath).asBitmap().centerCrop().into(new BitmapImageViewTarget(((TimelineViewHolder)holder).userImage) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            ((TimelineViewHolder)holder).userImage.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                }
            } else {
                // Clearing cancels any pending load aimed at this recycled view, so an older
                // avatar request cannot finish later and overwrite the empty image.
                Glide.clear(((TimelineViewHolder)holder).userImage);
                ((TimelineViewHolder)holder).userImage.setImageDrawable(null);
            }
            ((TimelineViewHolder)holder).userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the avatar of another user opens that user's profile timeline on the
                    // back stack; for the signed-in user, as stored in prefs, the tap does
                    // nothing.
                    if (!rowUsername.equals(prefs.getString("username", ""))) {
                        Bundle bundleTimeLineRemoteProfile = new Bundle();
                        // The flag is looked up in the contacts database at tap time, so it
                        // reflects the contact list as it is when the user taps.
                        bundleTimeLineRemoteProfile.putBoolean("shouldRemoveAddContactButton", DataBaseHelperSkitudeFF.getInstance(context).isUserMyContact(rowUsername));
                        bundleTimeLineRemoteProfile.putBoolean("isProfileView", true);
                        bundleTimeLineRemoteProfile.putString("username", rowUsername);
                        Timeline fragmentTimeline = new Timeline();
                        fragmentTimeline.setArguments(bundleTimeLineRemoteProfile);
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(R.id.main_container, fragmentTimeline, "fragmentTimeline");
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
            });
            // EN CASO DE QUE SE TRATE DE UN TRACK DE SKITUDE
            if (type.equals("track")) {

                // DISTANCIA
                distance = currentItem.getDistance();
                // Each stat sets both icon and text in both branches, because resource 0 and an
                // empty string are what clear values left over from a recycled card.
                if (distance != null && !distance.isEmpty()) {
                    ((TimelineViewHolder)holder).iconDistance.setImageResource(R.drawable.icon_distance);
                    ((TimelineViewHolder)holder).distance.setText(distance);
                } else {
                    ((TimelineViewHolder)holder).iconDistance.setImageResource(0);
                    ((TimelineViewHolder)holder).distance.setText("");
                }

                // BAJADA
                drop = currentItem.getDrop();
                // drop must be a numeric string; Double.valueOf throws NumberFormatException
                // otherwise. The number goes through the converter into a metres label.
                if (drop != null && !drop.isEmpty()) {
                    ((TimelineViewHolder)holder).iconDrop.setImageResource(R.drawable.icon_dropneg);
                    ((TimelineViewHolder)holder).drop.setText(UnitConverter.getDistanceInMetres(Double.valueOf(drop)));
                } else {
                    ((TimelineViewHolder)holder).iconDrop.setImageResource(0);
                    ((TimelineViewHolder)holder).drop.setText("");
                }

                // TIEMPO
                time = currentItem.getTime();
                if (time != null && !time.isEmpty()) {
                    ((TimelineViewHolder)holder).iconTime.setImageResource(R.drawable.icon_time);
                    ((TimelineViewHolder)holder).time.setText(time);
                } else {
                    ((TimelineViewHolder)holder).iconTime.setImageResource(0);
                    ((TimelineViewHolder)holder).time.setText("");
                }

                // TIPO
                trackType = currentItem.getTrackType();
                // The icon and the translated label are both looked up from the track type string
                // against the app package resources.
                if (trackType != null && !trackType.isEmpty()) {
                    ((TimelineViewHolder)holder).activityImage.setImageResource(Utils.getTrackTypeIcon(currentItem.getTrackType(), res, context.getPackageName()));
                    ((TimelineViewHolder)holder).trackType.setText(Utils.getTrackTypeTranslated((currentItem.getTrackType()), res, context.getPackageName()));
                } else {
                    ((TimelineViewHolder)holder).activityImage.setImageResource(0);
                    ((TimelineViewHolder)holder).trackType.setText("");
                }

                // SI HAY IMAGEN UTILIZAREMOS FIT CENTER, SINO EL PLACEHOLDER POR DEFECTO
                if (imageUrlOrPath != null && !imageUrlOrPath.isEmpty()) {
                    // Track thumbnails are loaded as given, without the file Uri wrapping used for
                    // gallery items, and show the track placeholder both while loading and on
                    // error.
                    Glide.with(context).load(imageUrlOrPath).fitCenter().crossFade().placeholder(R.drawable.placeholder_track).error(R.drawable.placeholder_track).into(((TimelineViewHolder)holder).thumbnail);
                } else {
                    Glide.clear(((TimelineViewHolder) holder).thumbnail);
                    ((TimelineViewHolder) holder).thumbnail.setImageResource(R.drawable.placeholder_track);
                }
            }
            // EN CASO QUE SE TRATE DE UN ITEM DE LA GALERIA
            else {

                // SI HAY IMAGEN LA CARGAMOS CON EL PLACEHOLDER SEGÚN ORIENTACIÓN
                if (imageUrlOrPath != null && !imageUrlOrPath.isEmpty()) {
                    // Gallery images use the orientation placeholder picked above, so the
                    // placeholder matches the card shape set on cardView.
                    if (isLocal) {
                        Uri u = Uri.fromFile(new File(imageUrlOrPath));
                        Glide.with(context).load(u).crossFade().placeholder(placeHolderResource).into(((TimelineViewHolder)holder).thumbnail);
                    } else {
                        Glide.with(context).load(imageUrlOrPath).crossFade().placeholder(placeHolderResource).into(((TimelineViewHolder)holder).thumbnail);
                    }
                } else {
                    // With no image, the pending request is cancelled before the placeholder is
                    // set, so a late load cannot replace it.
                    Glide.clear(((TimelineViewHolder)holder).thumbnail);
                    ((TimelineViewHolder)holder).thumbnail.setImageResource(placeHolderResource);
                }

                // BORRAREMOS TODOS LOS DATOS
                ((TimelineViewHolder)holder).activityInfoLayout.setVisibility(View.GONE);

                // DISTANCIA
                ((TimelineViewHolder)holder).iconDistance.setImageResource(0);

                // BAJADA
                ((TimelineViewHolder)holder).iconDrop.setImageResource(0);

                // TIEMPO
                ((TimelineViewHolder)holder).iconTime.setImageResource(0);

                // TIPO
                ((TimelineViewHolder)holder).activityImage.setImageResource(0);
            }

        } else if (holder instanceof ProfileViewHolder) {
            // Header bind: reads the profile JSON, fills the stats page and radar page of the
            // pager, sets the activity selector, then wires the buttons.
            JSONObject profileInfo;
            JSONObject radarObject;
            String resistance, experience, speed, polivalence, adiction;
            String distance = "", down = "", sessions = "", duration = "";
            int percentDistance, percentSessions, percentDuration, percentDown;
            profileInfo = null;
            JSONObject currentActivityObject = null;

            int userId = 0;

            // Parse failures here are only logged; userId then stays 0, which is what the stats
            // button passes on, and imageAvatar keeps its earlier value.
            try {
                // OBTENEMOS TODOS LOS DATOS SOBRE EL PERFIL GENERAL DEL USUARIO
                if (currentItem.getProfileInfo() != null) {
                    profileInfo = currentItem.getProfileInfo();
                    profileInfo = profileInfo.getJSONObject("content");
                    imageAvatar = profileInfo.getString("avatar");

                    // optInt yields 0 when "user_id" is absent or not a number.
                    userId = profileInfo.optInt("user_id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The stats spinner is hidden once the item carries info; it is never made visible
            // again here.
            if (!currentItem.isWithoutInfo()) {
                ((ProfileViewHolder)holder).progressStats.setVisibility(View.GONE);
            }

            // FOTO DE PORTADA
            if(prefs.getString("seasonMode","winter").equals("winter")){
                Glide.with(context).load(R.drawable.resource_coverphoto_skitude).into(((ProfileViewHolder)holder).coverImage);
            } else {
                Glide.with(context).load(R.drawable.resource_coverphoto_skitudeoutdoor).into(((ProfileViewHolder)holder).coverImage);
            }

            setProfileSection(((ProfileViewHolder)holder), imageAvatar);

            // A new list on each bind, so the dialog always gets names from the latest profile
            // data.
            categories = new ArrayList<>();

            // VAMOS A OBTENER LOS ARRAYS DE DATOS GENERALES DEL USUARIO -> DISTANCIA, TIEMPO, ETC.
            try {
                JSONObject stats;
                if (profileInfo != null) {
                    stats = profileInfo;

                    // SI NO HAY TIPO SELECCIONADO UTILIZAMOS LA ACTIVIDAD PRINCIPAL
                    if (currentStat.isEmpty()) {
                        // optString yields an empty string when there is no main_activity, so
                        // currentStat stays empty and the check runs again on the next bind.
                        currentStat = stats.optString("main_activity");
                    }
                    // The current activity always goes first; for main "ski" and activities ski,
                    // snowboard and hiking the list ends as [ski, snowboard, hiking], and after
                    // choosing snowboard it becomes [snowboard, ski, hiking].
                    categories.add(currentStat);

                    // This walks indices into the "activities" array. An entry that is not an
                    // object throws inside the inner try and leaves currentActivityObject null, so
                    // that index is skipped. The loop bound is the array length, and a missing
                    // "activities" key means no iterations.
                    for (int i = 0; stats.optJSONArray("activities") != null && i < stats.optJSONArray("activities").length(); i++) {
                        try {
                            currentActivityObject = stats.getJSONArray("activities").getJSONObject(i);
                        } catch (Exception e) {
                            currentActivityObject = null;
                        }
                        if (currentActivityObject != null) {
                            // getString throws JSONException when an activity has no "name", which
                            // aborts the rest of the header parsing through the outer catch.
                            if (currentActivityObject.getString("name").equals(currentStat)) {
                                // OBTENEMOS LOS DATOS DE GRÁFICA DE RADAR PARA EL TIPO DE DEPORTE ACTUAL
                                radarObject = currentActivityObject.optJSONObject("radar");
                                if (radarObject != null) {
                                    // The five radar scores arrive as strings; a non-numeric one
                                    // makes Float.valueOf throw NumberFormatException, which the
                                    // JSONException catch below does not handle.
                                    resistance = radarObject.getString("resistance");
                                    float resistancia = Float.valueOf(resistance);
                                    experience = radarObject.getString("experience");
                                    float experiencia = Float.valueOf(experience);
                                    speed = radarObject.getString("speed");
                                    float velocidad = Float.valueOf(speed);
                                    polivalence = radarObject.getString("polivalence");
                                    float polivalencia = Float.valueOf(polivalence);
                                    adiction = radarObject.getString("addiction");
                                    float adiccion = Float.valueOf(adiction);
                                    // PARTE DE LA GRÁFICA
                                    FrameLayout frameGraph = (FrameLayout) ((ProfileViewHolder) holder).inflater.inflate(R.layout.pager_timeline_graph, null);

                                    // A rebind replaces the graph page, so it shows the chosen activity.
                                    RadarChart mChart = (RadarChart) frameGraph.findViewById(R.id.radarChart);
                                    RadarData mRadarData = setRadarGraph(resistancia, experiencia, velocidad, polivalencia, adiccion);
                                    mChart.setData(mRadarData);
                                    mChart.setDescription("");
                                    mChart.getLegend().setEnabled(false);
                                    mChart.setTouchEnabled(false);
                                    mChart.invalidate();
                                    // Labels are hidden and the axis is capped at 100, so the
                                    // scores are drawn on a 0 to 100 scale.
                                    mChart.getYAxis().setDrawLabels(false);
                                    mChart.getYAxis().setAxisMaxValue(100f);

                                    // AÑADIMOS LA GRÁFICA AL VIEWPAGER
                                    if (((ProfileViewHolder)holder).adapter.getCount() > 1)
                                        ((ProfileViewHolder)holder).adapter.removeView(((ProfileViewHolder)holder).pager, 1);
                                    ((ProfileViewHolder)holder).adapter.addView(frameGraph, 1);
                                    ((ProfileViewHolder)holder).adapter.notifyDataSetChanged();

                                }
                                // BLOQUE DISTANCE
                                JSONObject currentIndicator;
                                // Absent indicators are skipped, leaving whatever text and
                                // progress the views last had.
                                currentIndicator = currentActivityObject.optJSONObject("distance");
                                if (currentIndicator != null) {
                                    distance = currentIndicator.getString("value");
                                    // The raw value is converted into a metres or kilometres
                                    // label; a non-numeric value throws NumberFormatException.
                                    distance = UnitConverter.getMetersAndKilometersFromDistance(Double.valueOf(distance));
                                    // The bars have a maximum of 100, so the server percent maps
                                    // to progress directly: a percent of 42 fills 42 of 100.
                                    percentDistance = currentIndicator.getInt("percent");
                                    // AÑADIMOS LOS DATOS A LOS PROGRESS
                                    ((ProfileViewHolder) holder).tDistance.setText(distance);
                                    ((ProfileViewHolder) holder).pDistance.setMax(100);
                                    ((ProfileViewHolder) holder).pDistance.setProgress(percentDistance);
                                }

                                // BLOQUE DAYS
                                currentIndicator = currentActivityObject.optJSONObject("days");
                                if (currentIndicator != null) {
                                    sessions = currentIndicator.getString("value");
                                    // The localized days label is appended after a space, for
                                    // example "12" plus the label.
                                    sessions = sessions + " " + res.getString(R.string.LAB_DIES);
                                    percentSessions = currentIndicator.getInt("percent");
                                    // AÑADIMOS LOS DATOS A LOS PROGRESS
                                    ((ProfileViewHolder) holder).tDays.setText(sessions);
                                    ((ProfileViewHolder) holder).pDays.setMax(100);
                                    ((ProfileViewHolder) holder).pDays.setProgress(percentSessions);
                                }

                                // BLOQUE TIME
                                currentIndicator = currentActivityObject.optJSONObject("time");
                                if (currentIndicator != null) {
                                    duration = currentIndicator.getString("value");
                                    // The value is truncated to a whole number and scaled by 1000
                                    // before formatting: "3600.7" becomes 3600 and then 3600000.
                                    Double resultat = Double.valueOf(duration);
                                    long longResultat = resultat.longValue();
                                    duration = DateAndTimeHelper.getLongTime(longResultat * 1000);
                                    percentDuration = currentIndicator.getInt("percent");
                                    // AÑADIMOS LOS DATOS A LOS PROGRESS
                                    ((ProfileViewHolder) holder).tTime.setText(duration);
                                    ((ProfileViewHolder) holder).pTime.setMax(100);
                                    ((ProfileViewHolder) holder).pTime.setProgress(percentDuration);
                                }

                                // BLOQUE DESCENT
                                currentIndicator = currentActivityObject.optJSONObject("descent");
                                if (currentIndicator != null) {
                                    // The descent row shows unless the value is exactly the string
                                    // "0"; "0.0" would still show the row with a zero label.
                                    if (currentIndicator.getString("value") != null && !currentIndicator.getString("value").equals("0")) {
                                        ((ProfileViewHolder) holder).layoutDown.setVisibility(View.VISIBLE);
                                        down = currentIndicator.getString("value");
                                        down = UnitConverter.getDistanceInMetres(Double.valueOf(down));
                                        percentDown = currentIndicator.getInt("percent");

                                        // AÑADIMOS LOS DATOS A LOS PROGRESS
                                        ((ProfileViewHolder) holder).tDown.setText(down);
                                        ((ProfileViewHolder) holder).pDown.setMax(100);
                                        ((ProfileViewHolder) holder).pDown.setProgress(percentDown);
                                    } else {
                                        ((ProfileViewHolder) holder).layoutDown.setVisibility(View.GONE);
                                    }
                                } else {
                                    ((ProfileViewHolder) holder).layoutDown.setVisibility(View.GONE);
                                }

                                // BLOQUE ASCENT
                                currentIndicator = currentActivityObject.optJSONObject("ascent");
                                // The ascent row follows the same rule: hidden when absent or
                                // exactly "0".
                                if (currentIndicator != null) {
                                    if (currentIndicator.getString("value") != null && !currentIndicator.getString("value").equals("0")) {
                                        ((ProfileViewHolder) holder).layoutUp.setVisibility(View.VISIBLE);
                                        String up = currentIndicator.getString("value");
                                        up = UnitConverter.getDistanceInMetres(Double.valueOf(up));
                                        int percentUp = currentIndicator.getInt("percent");

                                        // AÑADIMOS LOS DATOS A LOS PROGRESS
                                        ((ProfileViewHolder) holder).tUp.setText(up);
                                        ((ProfileViewHolder) holder).pUp.setMax(100);
                                        ((ProfileViewHolder) holder).pUp.setProgress(percentUp);
                                    } else {
                                        ((ProfileViewHolder) holder).layoutUp.setVisibility(View.GONE);
                                    }
                                } else {
                                    ((ProfileViewHolder) holder).layoutUp.setVisibility(View.GONE);
                                }
                            } else {
                                // Activities other than the current one only contribute their
                                // names to the dialog list.
                                categories.add(currentActivityObject.getString("name"));
                            }
                        }
                    }
                    // The selector shows the translated label and icon of the current activity,
                    // skipped while it is still empty.
                    if (currentStat != null && !currentStat.isEmpty()) {
                        ((ProfileViewHolder) holder).trackTypeText.setText(Utils.getTrackTypeTranslated(currentStat, res, context.getPackageName()));
                        ((ProfileViewHolder) holder).trackTypeImage.setImageResource(Utils.getTrackTypeIcon(currentStat, res, context.getPackageName()));
                    }
                    ((ProfileViewHolder) holder).trackSelector.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("trackTypesList", categories);
                            TrackTypesDialog trackTypesDialogFragment = new TrackTypesDialog();
                            trackTypesDialogFragment.setArguments(bundle);
                            trackTypesDialogFragment.show(fragmentManager, "trackTypesDialogFragment");
                            trackTypesDialogFragment.setInterface(TimelineAdapter.this);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The app_type string picks one of two button layouts; both receive the user id read
            // above, which is 0 if it was not found.
            if (context.getString(R.string.app_type).equals("Skitude")) {
                setOnClickButtonsSkitude(((ProfileViewHolder) holder), "Skitude", userId);
            } else {
                setOnClickButtons(((ProfileViewHolder) holder), "Skitude", userId);
            }

        } else {
            ((ProgressViewHolder)holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry, including null loading entries and the header item.
        return timelineList.size();
    }

    @Override
    public void onValuesSet(ItemTypeRoute trackTypeRetrieved) {
        currentStat = trackTypeRetrieved.getType();
        notifyItemChanged(0);
    }

    /**
     * Receives taps on whole timeline cards, together with the adapter position.
     */
    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Replaces any earlier listener; passing null turns card taps off.
     */
    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * Holds the views of a timeline card, found once at construction so binds do not repeat the
     * lookups.
     */
    public class TimelineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView userName, resortName, trackType, distance, drop, time;
        ImageView userImage, activityImage, thumbnail;
        ImageView iconDistance, iconDrop, iconTime;
        LinearLayout activityInfoLayout;
        TextView date;
        RelativeLayout cardView;

        public TimelineViewHolder(View v) {
            super(v);
            userName = (TextView)v.findViewById(R.id.username);
            resortName = (TextView)v.findViewById(R.id.resort_name);
            trackType = (TextView)v.findViewById(R.id.track_type);
            distance = (TextView)v.findViewById(R.id.track_distance);
            drop = (TextView)v.findViewById(R.id.track_drop);
            time = (TextView)v.findViewById(R.id.track_time);
            userImage = (ImageView)v.findViewById(R.id.user_photo);
            activityImage = (ImageView)v.findViewById(R.id.activity_image);
            thumbnail = (ImageView)v.findViewById(R.id.thumbnail);
            iconDistance = (ImageView)v.findViewById(R.id.imageView_distance);
            iconDrop = (ImageView)v.findViewById(R.id.imageView_drop);
            iconTime = (ImageView)v.findViewById(R.id.imageView_time);
            activityInfoLayout = (LinearLayout)v.findViewById(R.id.activity_info);
            date = (TextView) v.findViewById(R.id.date_text);
            cardView = (RelativeLayout) v.findViewById(R.id.card_view);
            // The holder is its own click listener for the whole card.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mItemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the item is being
                // removed, so the listener must handle -1.
                mItemClickListener.onItemClick(itemView, getAdapterPosition());
            }
        }
    }

    /**
     * Holds only the load-more progress bar.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Holds the profile card; its stats views live in a page inflated for the pager, not in the
     * card layout, so they are found through that page.
     */
    public class ProfileViewHolder extends RecyclerView.ViewHolder {
        private ViewPager pager;
        CirclePageIndicator titleIndicator;
        private ImageView profilePicture;
        private TextView profileName;
        LinearLayout buttonTracks;
        LinearLayout buttonGallery;
        LinearLayout buttonStats;
        LinearLayout buttonRankings;
        LinearLayout buttonChallenges;
        LinearLayout buttonFavs;
        LinearLayout buttonContacts;
        ImageView imageContactsChallenges;
        TextView textContactsChallenges;
        private ImageView coverImage;
        private TextView favouritesTitle;

        TextView trackTypeText;
        ImageView trackTypeImage;
        RelativeLayout trackSelector;
        /**
         * Pager adapter owned by this holder; page 0 is set to the stats page in the constructor,
         * and the bind puts the radar graph at page 1.
         */
        MyPagerAdapterTimeline adapter;
        /**
         * Built from the adapter context and reused by the bind to inflate the graph page.
         */
        LayoutInflater inflater;

        // VIEWPAGER STATS
        private ProgressBar pDistance, pTime, pDays, pDown, pUp;
        private TextView tDistance, tTime, tDays, tDown, tUp;

        RelativeLayout layoutDown, layoutUp;

        Spinner spinner;

        ProgressBar progressStats;

        public ProfileViewHolder(View profileInHeader) {
            super(profileInHeader);

            pager = (ViewPager) profileInHeader.findViewById(R.id.pager);
            titleIndicator = (CirclePageIndicator) profileInHeader.findViewById(R.id.indicator);
            profilePicture = (ImageView) profileInHeader.findViewById(R.id.profile_picture);
            profileName = (TextView) profileInHeader.findViewById(R.id.profile_name);
            buttonTracks = (LinearLayout) profileInHeader.findViewById(R.id.tracks_button);
            buttonGallery = (LinearLayout) profileInHeader.findViewById(R.id.media_button);
            buttonStats = (LinearLayout) profileInHeader.findViewById(R.id.stats_button);
            buttonRankings = (LinearLayout) profileInHeader.findViewById(R.id.rankings_button);
            buttonChallenges = (LinearLayout) profileInHeader.findViewById(R.id.challenges_button);
            buttonFavs = (LinearLayout) profileInHeader.findViewById(R.id.favs_button);
            buttonContacts = (LinearLayout) profileInHeader.findViewById(R.id.contacts_button);
            imageContactsChallenges = (ImageView) profileInHeader.findViewById(R.id.imageContacts);
            textContactsChallenges = (TextView) profileInHeader.findViewById(R.id.textContacts);
            coverImage = (ImageView) profileInHeader.findViewById(R.id.cover_image);
            favouritesTitle = (TextView) profileInHeader.findViewById(R.id.textFavs);
            trackTypeText = (TextView) profileInHeader.findViewById(R.id.text_track_type);
            trackTypeImage = (ImageView) profileInHeader.findViewById(R.id.image_track_type);
            trackSelector = (RelativeLayout) profileInHeader.findViewById(R.id.track_selector);
            // The adapter is set on the pager before any page exists, and pages are added
            // afterwards with a notify call.
            adapter = new MyPagerAdapterTimeline();
            pager.setAdapter(adapter);
            inflater = LayoutInflater.from(context);
            // Inflated without a parent, since the pager adapter attaches pages itself.
            FrameLayout frameStats = (FrameLayout) inflater.inflate(R.layout.pager_timeline_stats, null);

            pDistance = (ProgressBar) frameStats.findViewById(R.id.progressBarDistance);
            pTime = (ProgressBar) frameStats.findViewById(R.id.progressBarTime);
            pDays = (ProgressBar) frameStats.findViewById(R.id.progressBarDay);
            pDown = (ProgressBar) frameStats.findViewById(R.id.progressBarDown);
            pUp = (ProgressBar) frameStats.findViewById(R.id.progressBarUp);

            tDistance = (TextView) frameStats.findViewById(R.id.textDistanceData);
            tTime = (TextView) frameStats.findViewById(R.id.textTimeData);
            tDays = (TextView) frameStats.findViewById(R.id.textDayData);
            tDown = (TextView) frameStats.findViewById(R.id.textDownData);
            tUp = (TextView) frameStats.findViewById(R.id.textUpData);
            layoutDown = (RelativeLayout) frameStats.findViewById(R.id.layout_down);
            layoutUp = (RelativeLayout) frameStats.findViewById(R.id.layout_up);

            // This spinner is inside the stats page, and the bind hides it once the item has info.
            progressStats = (ProgressBar) frameStats.findViewById(R.id.progressbar_stats);

            // The stats page takes index 0 first, which the bind relies on when it treats index 1
            // as the graph.
            adapter.addView(frameStats, 0);
            adapter.notifyDataSetChanged();
        }

        /**
         * Pager adapter backed by a list of ready-made views; the page object returned to the
         * pager is the view itself.
         */
        class MyPagerAdapterTimeline extends PagerAdapter {

            private ArrayList<View> views = new ArrayList<View>();

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The view is attached by position, so the list order is the page order.
                View v = views.get(position);
                container.addView(v);
                return v;
            }

            @Override
            public int getItemPosition(Object object) {
                // Views no longer in the list report POSITION_NONE, so notifyDataSetChanged makes
                // the pager drop them; views still present report their current index.
                int index = views.indexOf(object);
                if (index == -1) {
                    index = POSITION_NONE;
                }
                return index;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Identity comparison works because instantiateItem returns the view itself as the
                // page object.
                return view == object;
            }

            //  ------------ helper methods --------------

            public int addView(View v) {
                // Appends at the end by inserting at index size.
                return addView(v, views.size());
            }

            /**
             * Inserts and shifts later pages up by one; it sends no notify, so the caller must
             * call notifyDataSetChanged, as the bind does.
             */
            public int addView(View v, int position) {
                views.add(position, v);
                return position;
            }

            /**
             * The view must be in the list: indexOf gives -1 otherwise, and remove(-1) throws
             * IndexOutOfBoundsException.
             */
            public int removeView(ViewPager pager, View v) {
                return removeView(pager, views.indexOf(v));
            }

            /**
             * The pager is detached first, so it destroys its pages while destroyItem can still
             * find them by their old positions; after the removal, setting the adapter again
             * rebuilds the pages from the shorter list.
             */
            public int removeView(ViewPager pager, int position) {
                pager.setAdapter(null);
                views.remove(position);
                pager.setAdapter(this);
                return position;
            }

            /**
             * Throws IndexOutOfBoundsException for a position outside the list.
             */
            public View getView(int position) {
                return views.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(views.get(position));
            }
        }
    }

    /**
     * Like the other list helpers, this sends no change notification; the caller must notify the
     * RecyclerView afterwards.
     */
    public void clear() {
        timelineList.clear();
    }

    /**
     * Adding null appends a loading row.
     */
    public void addItem(TimelineItem item) {
        timelineList.add(item);
    }

    /**
     * The position must be between 0 and the list size, or ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void addItemAtPosition(TimelineItem item, int position) {
        timelineList.add(position, item);
    }

    /**
     * Shifts the later items down one place; the index must exist.
     */
    public void removeItem(int position) {
        timelineList.remove(position);
    }

    /**
     * May return null, which marks a loading row.
     */
    public TimelineItem getItemAtPosition(int position) {
        return timelineList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (isProfileView) {
            if (timelineList.get(position) == null) {
                return VIEW_PROGRESS;
            } else if (position == 0) {
                return VIEW_HEADER;
            }
            return VIEW_TIMELINE;
        } else {
            if (timelineList.get(position) == null){
                return VIEW_PROGRESS;
            }
            return VIEW_TIMELINE;
        }
    }

    // GRÁFICA DE RADAR
    public RadarData setRadarGraph(float resitance, float technique, float speed, float polivalence, float addiction) {
        ArrayList<Entry> yVals1 = new ArrayList<>();
        yVals1.add(new Entry(resitance, 0));
        yVals1.add(new Entry(technique, 1));
        yVals1.add(new Entry(speed, 2));
        yVals1.add(new Entry(polivalence, 3));
        yVals1.add(new Entry(addiction, 4));

        //  VALORES AXIS
        ArrayList<String> xVals = new ArrayList<>();
        xVals.add(res.getString(R.string.LAB_PROFILE_RADAR_RESISTANCE));
        xVals.add(res.getString(R.string.LAB_PROFILE_RADAR_EXPERIENCE));
        xVals.add(res.getString(R.string.LAB_PROFILE_RADAR_VELOCITY));
        xVals.add(res.getString(R.string.LAB_PROFILE_RADAR_VERSATILITY));
        xVals.add(res.getString(R.string.LAB_PROFILE_RADAR_ADICTION));

        // One filled set in the brand colour; the per-point values are switched off on the data
        // object below.
        RadarDataSet set1 = new RadarDataSet(yVals1, "");
        set1.setColor(ContextCompat.getColor(context,R.color.skitude_blau));
        set1.setDrawFilled(true);
        set1.setLineWidth(2f);
        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setValueTextSize(20f);

        RadarData data = new RadarData(xVals, set1);
        data.setDrawValues(false);

        return data;
    }

    //PERFIL USUARIO
    public void setProfileSection (final ProfileViewHolder holder, String avatarUrl) {

        holder.profileName.setText(username);

        holder.titleIndicator.setViewPager(holder.pager);

        // AÑADIMOS LA IMAGEN SI HAY
        if (isOwnProfile) {
            // The own-profile avatar is a local file named after the username in internal storage,
            // for example avatar_anna.jpg for username "anna".
            File myIcon = new File(StorageHelper.getInternalStorageDirectory(context) + "/avatar_" + username + ".jpg");

            if (myIcon.exists()) {
                // The cache signature is the file's last-modified time, so rewriting the avatar
                // file gives a new cache key and the new picture loads rather than the cached
                // result.
                Glide.with(context).load(myIcon).asBitmap().error(R.drawable.icon_profile).
                        diskCacheStrategy(DiskCacheStrategy.RESULT).
                        signature(new StringSignature(String.valueOf(myIcon.lastModified()))).
                        centerCrop().
                        into(new BitmapImageViewTarget(holder.profilePicture) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                holder.profilePicture.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            } else {
                // Without a local file, the bundled profile icon is drawn through the same
                // circular path.
                Glide.with(context).load(R.drawable.icon_profile).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.profilePicture) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.profilePicture.setImageDrawable(circularBitmapDrawable);
                    }
                });
            }
        } else {
            // Other users' avatars come from the URL read from the profile JSON; a failed load
            // shows the profile icon.
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                Glide.with(context).load(avatarUrl).asBitmap().error(R.drawable.icon_profile).centerCrop().into(new BitmapImageViewTarget(holder.profilePicture) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.profilePicture.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else {
                Glide.with(context).load(R.drawable.icon_profile).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.profilePicture) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.profilePicture.setImageDrawable(circularBitmapDrawable);
                    }
                });
            }
        }
    }

    // BOTONES DE FUNCIONALIDADES DEL PERFIL
    public void setOnClickButtons(final ProfileViewHolder holder, final String nameApp, final int userID) {

        holder.buttonTracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Own profile opens the local tracks list; any other profile opens a Timeline
                // filtered to that user's tracks.
                if (isOwnProfile) {
                    SkitudeTracksList fragmentSkitudeTracksList = new SkitudeTracksList();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentSkitudeTracksList, "fragmentSkitudeTracksList");
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    Bundle bundleTracks = new Bundle();
                    bundleTracks.putBoolean("isContentLocal", false);
                    bundleTracks.putBoolean("isProfileView", false);
                    bundleTracks.putString("username", username);
                    bundleTracks.putString("filter","tracks");
                    bundleTracks.putString("subbar","tracks");
                    Timeline fragmentTimelineTracks = new Timeline();
                    fragmentTimelineTracks.setArguments(bundleTracks);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentTimelineTracks, "fragmentTimelineTracks");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }

        });
        holder.buttonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Own profile opens the gallery screen; any other profile opens a Timeline
                // filtered to media.
                if (isOwnProfile) {
                    SkitudeGallery fragmentSkitudeGallery = new SkitudeGallery();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentSkitudeGallery, "fragmentCloudGallery");
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    Bundle bundleMedia = new Bundle();
                    bundleMedia.putBoolean("isContentLocal", false);
                    bundleMedia.putBoolean("isProfileView", false);
                    bundleMedia.putString("filter","media");
                    bundleMedia.putString("username", username);
                    Timeline fragmentTimelinePhotos = new Timeline();
                    fragmentTimelinePhotos.setArguments(bundleMedia);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentTimelinePhotos, "fragmentTimelinePhotos");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
        holder.buttonStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stats screen receives the numeric user id from the profile JSON, which is 0
                // when none was read.
                Statistics statistics = new Statistics();
                Bundle statsBundle = new Bundle();
                statsBundle.putInt("userId",userID);
                statistics.setArguments(statsBundle);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.main_container, statistics, "fragmentStatistics");
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        holder.buttonRankings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rankings need a connection; without one, only a toast is shown.
                if (Utils.isInternetActive(context)) {
                    boolean resort_ids = true;
                    // Resort filtering is turned off when legal_name is "Skitude" or "N'PY" and on
                    // for any other value.
                    if (res.getString(R.string.legal_name).equals("Skitude") || res.getString(R.string.legal_name).equals("N'PY")) {
                        resort_ids = false;
                    }

                    Bundle rankingsBundle = new Bundle();
                    rankingsBundle.putBoolean("filterWithResortId", resort_ids);
                    rankingsBundle.putString("username", username);
                    // The avatar URL is passed only when the header bind has read one.
                    if (!imageAvatar.isEmpty()) {
                        rankingsBundle.putString("userImageUrl", imageAvatar);
                    }

                    Rankings rankings = new Rankings();
                    rankings.setArguments(rankingsBundle);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, rankings, "fragmentRankings");
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    Toast.makeText(context,res.getString(R.string.ERR_NO_INTERNET),Toast.LENGTH_LONG).show();
                }
            }
        });

        // Contacts open only on the own profile; on another profile the button is hidden.
        if (isOwnProfile) {
            holder.buttonContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FFTabs fragmentFFTabs = new FFTabs();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentFFTabs, "fragmentFFTabs");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        } else {
            holder.buttonContacts.setVisibility(View.GONE);
        }

        holder.buttonChallenges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundleChallengesList = new Bundle();
                bundleChallengesList.putString("username",username);
                bundleChallengesList.putBoolean("showOnlyUser", true);
                bundleChallengesList.putString("screenName", "Gamification - Challenge List");

                Challenges fragmentChallenges = new Challenges();
                fragmentChallenges.setArguments(bundleChallengesList);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.main_container, fragmentChallenges, "fragmentChallenges");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // OCULTAMOS EL BOTÓN DE FAVORITOS
        holder.buttonFavs.setVisibility(View.GONE);
    }

    /**
     * Button wiring used when app_type is "Skitude": like setOnClickButtons, but challenges swap
     * with contacts by profile owner and the favourites button is titled by season and opens the
     * favourites picker.
     */
    public void setOnClickButtonsSkitude(final ProfileViewHolder holder, final String nameApp, final int userID) {

        holder.buttonTracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Own profile opens the local tracks list; any other profile opens a Timeline
                // filtered to tracks.
                if (isOwnProfile) {
                    SkitudeTracksList fragmentSkitudeTracksList = new SkitudeTracksList();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentSkitudeTracksList, "fragmentSkitudeTracksList");
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    Bundle bundleTracks = new Bundle();
                    bundleTracks.putBoolean("isContentLocal", false);
                    bundleTracks.putBoolean("isProfileView", false);
                    bundleTracks.putString("username", username);
                    bundleTracks.putString("filter","tracks");
                    bundleTracks.putString("subbar","tracks");
                    Timeline fragmentTimelineTracks = new Timeline();
                    fragmentTimelineTracks.setArguments(bundleTracks);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentTimelineTracks, "fragmentTimelineTracks");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }

        });
        holder.buttonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Own profile opens the gallery; any other profile opens a media-filtered
                // Timeline.
                if (isOwnProfile) {
                    SkitudeGallery fragmentSkitudeGallery = new SkitudeGallery();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentSkitudeGallery, "fragmentCloudGallery");
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    Bundle bundleMedia = new Bundle();
                    bundleMedia.putBoolean("isContentLocal", false);
                    bundleMedia.putBoolean("isProfileView", false);
                    bundleMedia.putString("filter","media");
                    bundleMedia.putString("username", username);
                    Timeline fragmentTimelinePhotos = new Timeline();
                    fragmentTimelinePhotos.setArguments(bundleMedia);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentTimelinePhotos,"fragmentTimelinePhotos");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });

        holder.buttonStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // userID is the value read during the header bind, 0 if absent.
                Statistics fragmentStatistics = new Statistics();
                Bundle statsBundle = new Bundle();
                statsBundle.putInt("userId",userID);
                fragmentStatistics.setArguments(statsBundle);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.main_container, fragmentStatistics, "fragmentStatistics");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        holder.buttonRankings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the other variant: connection required, and resort filtering off
                // for the "Skitude" and "N'PY" legal names.
                if (Utils.isInternetActive(context)) {
                    boolean resort_ids = true;

                    if (res.getString(R.string.legal_name).equals("Skitude") || res.getString(R.string.legal_name).equals("N'PY")) {
                        resort_ids = false;
                    }

                    Bundle bundleRankings = new Bundle();
                    bundleRankings.putBoolean("filterWithResortId", resort_ids);
                    bundleRankings.putString("username", username);

                    if (!imageAvatar.isEmpty()){
                        bundleRankings.putString("userImageUrl", imageAvatar);
                    }

                    Rankings fragmentRankings = new Rankings();
                    fragmentRankings.setArguments(bundleRankings);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentRankings, "fragmentRankings");
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    Toast.makeText(context,res.getString(R.string.ERR_NO_INTERNET),Toast.LENGTH_LONG).show();
                }
            }
        });

        // The own profile hides challenges and shows contacts; another profile hides contacts and
        // shows that user's challenges.
        if (isOwnProfile) {
            holder.buttonChallenges.setVisibility(View.GONE);
            holder.buttonContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FFTabs fragmentFFTabs = new FFTabs();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentFFTabs, "fragmentFFTabs");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        } else {
            holder.buttonContacts.setVisibility(View.GONE);
            holder.buttonChallenges.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundleChallengesList = new Bundle();
                    bundleChallengesList.putString("username",username);
                    bundleChallengesList.putBoolean("showOnlyUser", true);
                    bundleChallengesList.putString("screenName", "Gamification - Challenge List");

                    Challenges fragmentChallenges = new Challenges();
                    fragmentChallenges.setArguments(bundleChallengesList);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentChallenges, "fragmentChallenges");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        }

        // The title follows the season mode, with "winter" as the default when the preference is
        // absent.
        if(prefs.getString("seasonMode","winter").equals("winter")){
            holder.favouritesTitle.setText(context.getString(R.string.LAB_FAVOURITE_RESORTS));
        } else {
            holder.favouritesTitle.setText(context.getString(R.string.LAB_FAVOURITE_DESTINATIONS));
        }

        holder.buttonFavs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favourites picker receives the profile's username.
                Bundle bundle = new Bundle();
                bundle.putString("username", username);
                PickerFavs fragmentPickerFavs = new PickerFavs();
                fragmentPickerFavs.setArguments(bundle);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.main_container, fragmentPickerFavs, "fragmentPickerFavs");
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    // COMPROBAR SI EL CODIGO DE RESORT EXISTE PARA ABRIRLO O NO
    public boolean shouldOpenResort(int resort_id) {
        if (context.getString(R.string.app_type).equals("Skitude")) {
            if (!(res.getString(R.string.legal_name).equals("Skitude"))) {
                for (int i = 0; i < DataBaseHelperSkitudeData.getInstance(context).getIdsArray().size(); i++) {
                    if (resort_id == DataBaseHelperSkitudeData.getInstance(context).getIdsArray().get(i)) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
}
