/*
 * A RecyclerView adapter that draws one challenge card per item of a caller-supplied list and lets
 * the user join a challenge from its card. onBindViewHolder fills each recycled card from its
 * ChallengeItem, styles it by status, then decides whether the join button is live. A join tap
 * runs JoinChallengeTask. It posts to the server off the UI thread, flips the item's joined flag
 * on success, and rebinds the row. Filtering works in two steps over the shared filteredList
 * buffer. getChallengesByStatus (or filterByMyUserJoinStatus) fills the buffer, and
 * refreshChallengeData copies it back into data and empties it. No data method notifies the
 * RecyclerView, so callers must do that.
 */
package com.syrivan.skitudelibrary.Challenges;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Helpers.ChallengesHelper;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Profile.WelcomeSkitude;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Utils.Connections;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengesAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final static String TAG = "Challenges";
    /**
     * This is the caller's own list object, assigned and not copied, so clear, add and filter
     * calls here also change the list the caller holds. Positions and getItemCount come straight
     * from it.
     */
    protected ArrayList<ChallengeItem> data = null;
    protected Context context;
    /**
     * Optional listener: while it is null, taps on a whole card do nothing.
     */
    private OnItemClickListener mItemClickListener;
    private Resources res;
    private FragmentManager fm;
    private View clickedRow;

    /**
     * onBindViewHolder compares item status against these strings. In the state label branch, any
     * value other than open or notstarted gets the finished styling.
     */
    private static final String STATE_NOT_STARTED = "notstarted";
    private static final String STATE_OPEN = "open";
    private static final String STATE_CLOSED= "closed";

    private static final String ACTION_JOIN = "join";
    private static final String ACTION_UNJOIN = "unjoin";

    /**
     * Staging buffer. getChallengesByStatus appends to it across calls, and refreshChallengeData
     * or filterByMyUserJoinStatus move its contents into data and empty it, so it should be empty
     * between filter passes.
     */
    ArrayList<ChallengeItem> filteredList;

    public ChallengesAdapter(Context context, ArrayList<ChallengeItem> data, FragmentManager fm) {
        this.context = context;
        this.data = data;
        this.fm = fm;
        this.res = context.getResources();
        filteredList = new ArrayList<>();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_challenges, parent, false);

        RecyclerView.ViewHolder vh = new ChallengeHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChallengeItem lastDrawnChallenge = data.get(position);
        // Holders are recycled, so every branch below must set visibility, colour and text in both
        // directions. Otherwise a card would keep what the previous item left on it.
        final ChallengeHolder challengesHolder = (ChallengeHolder) holder;

        //
        // put the right header tag
        //
        Log.i("tram",lastDrawnChallenge.getTitle() + " " + lastDrawnChallenge.hasHeader());
        // The header flag is set by getChallengesByStatus on the first item of each status group,
        // so only that card shows the separator. A status other than the three known ones gets an
        // empty header text.
        if (lastDrawnChallenge.hasHeader())
        {
            challengesHolder.separator.setVisibility(View.VISIBLE);
            String separatorText = "";
            if (lastDrawnChallenge.getStatus().equals(STATE_OPEN))  separatorText = context.getString(R.string.LAB_CHALLENGE_ACTIVE_COL);
            else if (lastDrawnChallenge.getStatus().equals(STATE_NOT_STARTED))  separatorText = context.getString(R.string.LAB_CHALLENGE_NOT_STARTED_COL);
            else if (lastDrawnChallenge.getStatus().equals(STATE_CLOSED))  separatorText = context.getString(R.string.LAB_CHALLENGE_FINISHED_COL);
            challengesHolder.separator.setText(separatorText);
        }
        else
            challengesHolder.separator.setVisibility(View.GONE);

        String title = lastDrawnChallenge.getTitle();
        // A null title leaves the view untouched, and an empty one shows a dash.
        if (title != null) {
            if (title.isEmpty())
                challengesHolder.title_value.setText("-");
            else challengesHolder.title_value.setText(title);
        }

        // The same rule is used for most text fields below: null hides the view, empty shows a
        // dash, otherwise the raw value is shown.
        String shortDescription = lastDrawnChallenge.getShortDescription();
        if (shortDescription != null) {
            challengesHolder.description_value.setVisibility(View.VISIBLE);
            if (shortDescription.isEmpty())
                challengesHolder.description_value.setText("-");
            else
                challengesHolder.description_value.setText(shortDescription);
        }
        else challengesHolder.description_value.setVisibility(View.GONE);

        String participants = lastDrawnChallenge.getParticipants();
        if (participants != null) {
            challengesHolder.participants_value.setVisibility(View.VISIBLE);
            if (participants.isEmpty())
                challengesHolder.participants_value.setText("-");
            else
                challengesHolder.participants_value.setText(participants);
        }
        else challengesHolder.participants_value.setVisibility(View.GONE);

        String startDate = lastDrawnChallenge.getStartDate();
        if (startDate != null) {
            challengesHolder.startdate_value.setVisibility(View.VISIBLE);
            if (startDate.isEmpty())
                challengesHolder.startdate_value.setText("-");
            else {
                // The stored date string is parsed to a millisecond timestamp and reformatted with
                // display style 1. Both the accepted input format and the style come from
                // DateAndTimeHelper.
                long timestampStart = DateAndTimeHelper.getTimestampFromDate(startDate);
                Date dateStart = new Date(timestampStart);
                startDate = DateAndTimeHelper.getFormattedDate(dateStart, 1, context);
                challengesHolder.startdate_value.setText(startDate);
            }
        }
        else challengesHolder.startdate_value.setVisibility(View.GONE);

        String endDate = lastDrawnChallenge.getEndDate();
        if (endDate != null) {
            challengesHolder.enddate_value.setVisibility(View.VISIBLE);
            if (endDate.isEmpty())
                challengesHolder.enddate_value.setText("-");
            else
            {
                long timestampEnd = DateAndTimeHelper.getTimestampFromDate(endDate);
                Date dateEnd = new Date(timestampEnd);
                endDate = DateAndTimeHelper.getFormattedDate(dateEnd, 1, context);
                challengesHolder.enddate_value.setText(endDate);
            }
        }
        else challengesHolder.enddate_value.setVisibility(View.GONE);

        String status = lastDrawnChallenge.getStatus();
        // Open gets green styling, notstarted yellow, and anything else grey via
        // setTextviewsDisabled. A null or empty status only hides the label, leaving the card's
        // previous colours.
        if (status != null && ! status.isEmpty()) {
            if (status.equals(STATE_OPEN)) {
                challengesHolder.state_value.setText(R.string.LAB_CHALLENGE_ACTIVE);
                setTextviewsEnabled(challengesHolder);
            }
            else if (status.equals(STATE_NOT_STARTED))
            {
                challengesHolder.state_value.setText(R.string.LAB_CHALLENGE_NOT_STARTED);
                setTextviewsNotStarted(challengesHolder);
            }
            else
            {
                // setTextviewsDisabled makes the join button invisible, but the closed check
                // further down can make it visible again for a status that is neither open,
                // notstarted nor closed.
                setTextviewsDisabled(challengesHolder);
                challengesHolder.state_value.setText(R.string.LAB_CHALLENGE_FINISHED);
            }
        } else challengesHolder.state_value.setVisibility(View.GONE);

        String thumbnail = lastDrawnChallenge.getThumbnail();

        // If Glide throws, the exception is printed and binding goes on. With no thumbnail the
        // image is INVISIBLE rather than GONE, so the card keeps its layout space.
        if (thumbnail != null && !thumbnail.isEmpty()) {
            challengesHolder.image.setVisibility(View.VISIBLE);
            try
            {
                Glide.with(context)
                        .load(thumbnail)
                        .into(challengesHolder.image);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        } else challengesHolder.image.setVisibility(View.INVISIBLE);

        String sponsor = lastDrawnChallenge.getSponsor();
        if (sponsor != null) {
            challengesHolder.sponsor_value.setVisibility(View.VISIBLE);
            if (sponsor.isEmpty())
                challengesHolder.sponsor_value.setText("-");
            else challengesHolder.sponsor_value.setText(sponsor);
        }
        else challengesHolder.sponsor_value.setVisibility(View.GONE);

        String place = lastDrawnChallenge.getPlace();
        if (place != null) {
            challengesHolder.place_value.setVisibility(View.VISIBLE);
            if (place.isEmpty())
                challengesHolder.place_value.setText("-");
            else challengesHolder.place_value.setText(place);
        }
        else challengesHolder.place_value.setVisibility(View.GONE);

        String prize = lastDrawnChallenge.getPrize();
        if (prize != null) {
            challengesHolder.prize_value.setVisibility(View.VISIBLE);
            if (prize.isEmpty()) challengesHolder.prize_value.setText("-");
            else challengesHolder.prize_value.setText(prize);
        }
        else challengesHolder.prize_value.setVisibility(View.GONE);

        // The card is tagged with its adapter position at bind time.
        challengesHolder.celaChallenge.setTag(position);

        // Only items not closed get a join button. Sponsored items use the sponsor button and card
        // colours and label, and all others use the default ones. Closed cards reset the
        // background because a recycled card may still carry sponsor colour.
        if (! lastDrawnChallenge.getStatus().equals("closed")) {
            challengesHolder.button_join.setVisibility(View.VISIBLE);
            // set the color
            if (lastDrawnChallenge.isSponsored()) {
                challengesHolder.button_join.setBackgroundResource(R.color.background_button_sponsored);
                challengesHolder.celaChallenge.setBackgroundResource(R.color.background_sponsored);
                challengesHolder.button_join.setText(res.getString(R.string.LAB_CHALLENGE_SPONSORED_JOIN));
            }
            else {
                challengesHolder.button_join.setBackgroundResource(R.color.skitude_blau);
                challengesHolder.celaChallenge.setBackgroundResource(R.color.background);
                challengesHolder.button_join.setText(res.getString(R.string.LAB_CHALLENGE_JOIN));
            }
            // The click listener reads this tag to find the item in data, so it must be set before
            // configureActionButton attaches the listener.
            challengesHolder.button_join.setTag(position);
            configureActionButton(lastDrawnChallenge, challengesHolder);

        }
        else {
            challengesHolder.button_join.setVisibility(View.GONE);
            challengesHolder.celaChallenge.setBackgroundResource(R.color.background); // to clear the sponsor color configured in the recycled view
        }

        // This runs last, so its band decides the final state. Example: offline and not joined,
        // setSpecificActionButton sets the joined band, then this call clears it to 0 because the
        // item is not joined.
        updateJoinedStatus(lastDrawnChallenge, challengesHolder);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * The drawable name is built from the language code, so if getLang returns es the name is
     * resource_joinedband_es (or resource_joinedband_closed_es when closed). getIdentifier returns
     * 0 when no such drawable exists, and setBackgroundResource(0) removes the background.
     */
    private void updateJoinedStatus(ChallengeItem challenge, ChallengeHolder holder){
        if (challenge.isUserJoined()) {
            if (challenge.getStatus().equals("closed")) {
                int resid = context.getResources().getIdentifier("resource_joinedband_closed_" + Utils.getLang(context), "drawable", context.getPackageName());
                holder.joinedBand.setBackgroundResource(resid);
            }
            else {
                int resid = context.getResources().getIdentifier("resource_joinedband_" + Utils.getLang(context), "drawable", context.getPackageName());
                holder.joinedBand.setBackgroundResource(resid);
            }
        }
        else holder.joinedBand.setBackgroundResource(0);
    }


    /**
     * Greys out every text field, paints the status strip grey, hides the participants block and
     * leaves the join button invisible but still taking space.
     */
    protected void setTextviewsDisabled(ChallengeHolder holder) {
        int greyColor = Color.parseColor("#808080");
        holder.state_layout.setBackgroundColor(Color.parseColor("#b3b3b3"));
        holder.startdate_value.setTextColor(greyColor);
        holder.enddate_value.setTextColor(greyColor);
        holder.startdate_tag.setTextColor(greyColor);
        holder.enddate_tag.setTextColor(greyColor);
        holder.title_value.setTextColor(greyColor);
        holder.place_value.setTextColor(greyColor);
        holder.sponsor_tag.setTextColor(greyColor);
        holder.sponsor_value.setTextColor(greyColor);
        holder.place_tag.setTextColor(greyColor);
        holder.prize_value.setTextColor(greyColor);
        holder.prize_tag.setTextColor(greyColor);
        holder.description_value.setTextColor(greyColor);
        holder.participants.setVisibility(View.GONE);
        holder.button_join.setVisibility(View.INVISIBLE);
    }

    /**
     * Same field set as setTextviewsDisabled but in black with a green status strip; it shows
     * participants and the join button again, which a recycled grey card needs.
     */
    protected void setTextviewsEnabled(ChallengeHolder holder) {
        int blackColor = Color.parseColor("#000000");
        holder.state_layout.setBackgroundColor(Color.parseColor("#39b54a"));
        holder.startdate_value.setTextColor(blackColor);
        holder.enddate_value.setTextColor(blackColor);
        holder.startdate_tag.setTextColor(blackColor);
        holder.enddate_tag.setTextColor(blackColor);
        holder.title_value.setTextColor(blackColor);
        holder.place_value.setTextColor(blackColor);
        holder.sponsor_tag.setTextColor(blackColor);
        holder.sponsor_value.setTextColor(blackColor);
        holder.place_tag.setTextColor(blackColor);
        holder.prize_value.setTextColor(blackColor);
        holder.prize_tag.setTextColor(blackColor);
        holder.description_value.setTextColor(blackColor);
        holder.participants.setVisibility(View.VISIBLE);
        holder.button_join.setVisibility(View.VISIBLE);
    }

    /**
     * Identical to setTextviewsEnabled except for the yellow status strip.
     */
    protected void setTextviewsNotStarted(ChallengeHolder holder) {
        int blackColor = Color.parseColor("#000000");
        holder.state_layout.setBackgroundColor(Color.parseColor("#FCC321"));
        holder.startdate_value.setTextColor(blackColor);
        holder.enddate_value.setTextColor(blackColor);
        holder.startdate_tag.setTextColor(blackColor);
        holder.enddate_tag.setTextColor(blackColor);
        holder.title_value.setTextColor(blackColor);
        holder.place_value.setTextColor(blackColor);
        holder.sponsor_tag.setTextColor(blackColor);
        holder.sponsor_value.setTextColor(blackColor);
        holder.place_tag.setTextColor(blackColor);
        holder.prize_value.setTextColor(blackColor);
        holder.prize_tag.setTextColor(blackColor);
        holder.description_value.setTextColor(blackColor);
        holder.participants.setVisibility(View.VISIBLE);
        holder.button_join.setVisibility(View.VISIBLE);
    }


    /**
     * Does a blocking HTTP POST, so it is called only from JoinChallengeTask.doInBackground. Only
     * a result of success changes state, by setting the joined flag on the matching item in data.
     * A null response, a missing result key (response stays an empty string) or any other value
     * leaves data unchanged.
     */
    protected void joinChallenge(String username, String challenge_id, String action, Context context) throws JSONException {

        ContentValues params = new ContentValues();
        params.put("username", username);
        params.put("challenge_id", challenge_id);
        params.put("action", action);

        JSONObject jsonJoinChallenge = HTTPFunctions.makePostUrlRequestJsonObject("https://data.app.example/challenges/inputChallenges.php?",params,context);

        //### LECTURA DEL JSON DE RESPUESTA DEL SERVIDOR ###
        if ( jsonJoinChallenge != null ) {
            String response="";
            try {
                response = jsonJoinChallenge.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ( response.equals("success") ) {
                //Actualizar array de data para indicar userJoined
                boolean found = false;
                // The loop stops at the first item with this id, so a duplicate id later in the
                // list is not updated. The shown caller builds challenge_id with
                // String.valueOf(getId()), so parseInt round-trips it.
                for (int i=0;!found && i < data.size();i++) {
                    ChallengeItem c = data.get(i);
                    if (c.getId() == Integer.parseInt(challenge_id)){
                        // Any action other than join clears the flag.
                        if (action.equals("join"))
                            c.setUserJoined(true);
                        else
                            c.setUserJoined(false);
                        found = true;
                    }
                }
            }
            else if ( response.equals("fail") ) {
            }
        }
    }

    //region [ Action Buttons ]
    //-------------------------------------------------------------------------------------
    /**
     * Configure the proper button action for this row, based on connectivity and joined status
     * @param lastRenderedChallenge the challenge bound to this row
     * @param holder the row's view holder
     */
    private void configureActionButton(ChallengeItem lastRenderedChallenge, ChallengeHolder holder) {
        // A live listener is attached only when online and not yet joined. Otherwise
        // setSpecificActionButton hides the button and sets the band.
        if (Connections.isOnline(context) && !lastRenderedChallenge.isUserJoined()){
            holder.button_join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Three getParent() calls climb from the button to the row view, so this
                    // depends on the nesting in card_challenges.
                    clickedRow = (View)v.getParent().getParent().getParent(); //View Row
                    // An empty username, the default when none is stored, is treated as not logged
                    // in.
                    SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(context);
                    String username = prefs.getString("username","");
                    if (username.isEmpty()) {
                        //NO tiene un usuario activo
                        Toast.makeText(context, R.string.SN_alrt_loginReqTitle, Toast.LENGTH_LONG).show();

                        // Swaps the main container to the welcome screen and adds it to the back
                        // stack, so Back returns to the challenge list.
                        WelcomeSkitude fragmentWelcomeSkitude = new WelcomeSkitude();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.main_container, fragmentWelcomeSkitude, "fragmentWelcomeSkitude");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        //Tiene un usuario activo
                        //Lanzar el task para apuntarse
                        ChallengeItem clickedChallenge = data.get((int)v.getTag());
                        // Connectivity and joined state are checked again because either may have
                        // changed since the card was bound.
                        if (Utils.isInternetActive(context) && ! clickedChallenge.isUserJoined() ) {
                            new JoinChallengeTask().execute(clickedChallenge);
                        }
                    }
                }
            });
        }
        else {

            setSpecificActionButton(lastRenderedChallenge,holder.button_join, holder.joinedBand );
        }
    }

    /**
     * doInBackground runs the network call off the UI thread, and onPostExecute runs on the UI
     * thread. Both see the same ChallengeItem object, so the flag joinChallenge sets is visible
     * afterwards.
     */
    private class JoinChallengeTask extends AsyncTask<ChallengeItem, ChallengeItem, ChallengeItem>{

        @Override
        protected ChallengeItem doInBackground(ChallengeItem... ch) {
            // Make sure not to touch UI elements including Toasts, etc.
            if (context != null) {
                SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(context);
                String username = prefs.getString("username", "");
                try {
                    joinChallenge(username, String.valueOf(ch[0].getId()), ACTION_JOIN, context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Returns the input item whether or not the join succeeded. onPostExecute tells the
            // two apart by the item's joined flag.
            return ch[0];
        }

        @Override
        protected void onPostExecute(ChallengeItem challenge) {
            // Use the return value from doInBackground(Object...) to make changes to UI elements
            if (context!=null) {
                if (challenge.isUserJoined()) {
                    // Message
                    ChallengesHelper.showSimpleJoinMessage(fm, context, challenge, true);
                    // indexOf finds the item in data, and the rebind takes the joined path:
                    // configureActionButton hides the button and updateJoinedStatus shows the
                    // band.
                    notifyItemChanged(data.indexOf(challenge));
                }
            }
        }
    }

    /**
     * Used for items already joined or when offline. It hides the button and sets the open joined
     * band, which updateJoinedStatus later overrides as needed.
     */
    private void setSpecificActionButton(ChallengeItem challenge, Button button_join, ImageView joinedBand) {
        //Si ya esta unido
        button_join.setVisibility(View.GONE);

        // IDENTIFY IMAGEVIEW
        int resid;
        resid = context.getResources().getIdentifier("resource_joinedband_" + Utils.getLang(context),"drawable",context.getPackageName());
        joinedBand.setBackgroundResource(resid);
    }
    //-------------------------------------------------------------------------------------


    public class ChallengeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView separator;
        public ImageView image;
        public TextView state_value;
        public LinearLayout state_layout;
        public LinearLayout celaChallenge;
        public TextView startdate_value;
        public TextView enddate_value;
        public TextView startdate_tag;
        public TextView enddate_tag;
        public TextView title_value;
        public LinearLayout participants;
        public TextView sponsor_tag;
        public TextView sponsor_value;
        public TextView place_value;
        public TextView place_tag;
        public TextView prize_value;
        public TextView prize_tag;
        public TextView description_value;
        public TextView participants_value;
        public TextView participants_lab;
        public Button button_join;
        public ImageView joinedBand;

        /**
         * Looks up every view once per holder; all ids must exist in card_challenges or the fields
         * stay null.
         */
        public ChallengeHolder(View itemView) {

            super(itemView);
            separator = (TextView) itemView.findViewById(R.id.challenge_status_header);
            image = (ImageView) itemView.findViewById(R.id.img_challenge);
            state_value = (TextView) itemView.findViewById(R.id.status_value);
            state_layout = (LinearLayout) itemView.findViewById(R.id.status_layout);
            celaChallenge = (LinearLayout) itemView.findViewById(R.id.cela_challenge);
            startdate_value = (TextView) itemView.findViewById(R.id.startdate_value);
            enddate_value =  (TextView) itemView.findViewById(R.id.enddate_value);
            startdate_tag =  (TextView) itemView.findViewById(R.id.startdate_tag);
            enddate_tag = (TextView) itemView.findViewById(R.id.enddate_tag);
            title_value = (TextView) itemView.findViewById(R.id.title_value);
            participants = (LinearLayout)  itemView.findViewById(R.id.participants);
            sponsor_tag = (TextView) itemView.findViewById(R.id.sponsor_tag);
            sponsor_value = (TextView) itemView.findViewById(R.id.sponsor_value);
            place_value = (TextView) itemView.findViewById(R.id.place_value);
            place_tag = (TextView) itemView.findViewById(R.id.place_tag);
            prize_value = (TextView) itemView.findViewById(R.id.prize_value);
            prize_tag = (TextView) itemView.findViewById(R.id.prize_tag);
            description_value = (TextView) itemView.findViewById(R.id.description_value);
            participants_value = (TextView) itemView.findViewById(R.id.participants_value);
            participants_lab = (TextView) itemView.findViewById(R.id.participants_lab);
            button_join = (Button) itemView.findViewById(R.id.button_join);
            joinedBand = (ImageView) itemView.findViewById(R.id.joined_band);

            // The whole card is the click target for the optional item listener, separate from the
            // join button's own listener.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the item was
                // removed and layout has not yet run, so listeners should check for it.
                mItemClickListener.onItemClick(itemView, getAdapterPosition());
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    //region[data manipulation]
    public void clear(){
        // None of these list methods calls notify*, so after using them the caller must tell the
        // RecyclerView what changed.
        data.clear();;
    }

    public void addItem(ChallengeItem item){
        data.add(item);
    }

    public void addItemAtPosition(ChallengeItem item, int position){
        data.add(position,item);
    }

    public void removeItem(int position){
        data.remove(position);
    }

    public ChallengeItem getItemAtPosition(int position) {
        return data.get(position);
    }

    public ArrayList<ChallengeItem> getChallengesList(){
        return data;
    }

    //endregion

    void filterByMyUserJoinStatus()
    {
        // Joined items are gathered into filteredList and copied back into data. If filteredList
        // is not empty on entry, leftover items from getChallengesByStatus end up in data as well.
        for (ChallengeItem i : data)
        {
            if (i.isUserJoined()) filteredList.add(i);
        }
        data.clear();
        data.addAll(filteredList);
        filteredList.clear();
    }

    public void getChallengesByStatus(String status)
    {
        // Meant to be called once per status, with refreshChallengeData after the last call.
        // Example: data is [A closed, B open, C open]. Calling with open flags B as header and
        // gives [B, C], then closed flags A and gives [B, C, A]. Refreshing makes data [B, C, A].
        // The header flag is never cleared here.
        boolean headerAded = false;
        Log.i("tram", "status: " + status);
        for (ChallengeItem i : data)
        {
            String mStatus = i.getStatus();

            // Items with a null status never match and are dropped at the next refresh.
            if (mStatus != null && mStatus.equals(status))
            {
                if (! headerAded) {
                    i.setHeader(true);
                    headerAded = true;
                }
                // contains stops an item from being added twice when the same status is requested
                // again.
                if (! filteredList.contains(i)) filteredList.add(i);
            }
        }
    }

    /**
     * Marks only the first item with this id as joined. It does not notify, so the card changes
     * only when next bound.
     */
    public void setUserJoinedStatus(int id)
    {
        boolean found = false;
        for (int index = 0; ! found && index < data.size(); index++)
        {
            ChallengeItem i = data.get(index);
            if (i.getId() == id)
            {
                found = true;
                i.setUserJoined(true);
            }
        }
    }

    /**
     * Replaces data with the buffer built by getChallengesByStatus and empties the buffer. If
     * nothing was buffered, data ends up empty.
     */
    public void refreshChallengeData()
    {
        data.clear();
        data.addAll(filteredList);
        filteredList.clear();
    }

}
