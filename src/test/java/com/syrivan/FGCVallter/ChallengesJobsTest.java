/*
 * Robolectric tests of the challenges screens. Each test starts with a newly registered, logged-in
 * user and the main activity. Helpers open the challenges tab from the bottom bar, wait for the
 * list's progress bar to hide, read the adapter's items and lay out the card of a given challenge
 * by scrolling to it. The server's list of joined challenges is read back with a direct post, so
 * each action on screen can be checked against the server. The tests cover grouping and join state
 * in the list, joining from a card and from the detail, the action for tracking, timed-route and
 * photo challenges, abandoning, the photo intro shown only once, and description links opening
 * outside the app.
 */
package com.syrivan.FGCVallter;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.syrivan.skitudelibrary.Challenges.ChallengeDetail;
import com.syrivan.skitudelibrary.Challenges.ChallengeIntro;
import com.syrivan.skitudelibrary.Challenges.ChallengeItem;
import com.syrivan.skitudelibrary.Challenges.Challenges;
import com.syrivan.skitudelibrary.Challenges.ChallengesAdapter;
import com.syrivan.skitudelibrary.Helpers.ProfileHelper;
import com.syrivan.skitudelibrary.Images.SkitudeGallery;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Rankings.ChallengesRankings;
import com.syrivan.skitudelibrary.Routes.RouteMap;
import com.syrivan.skitudelibrary.TrackingActivities.Tracker;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The challenges list, join, detail, abandon, "do it", the intro and the standings. */
@RunWith(RobolectricTestRunner.class)
public class ChallengesJobsTest {

    /**
     * Ids of the user's joined challenges as the server reports them, rendered like "[1]" or "[]"
     * so tests can compare strings.
     */
    private static String joined(String user) throws Exception {
        JSONArray a = TestApp.post("https://data.app.example/challenges/listChallenges.php", "username", user).getJSONArray("challenge");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) ids.add(a.getJSONObject(i).getInt("id"));
        return ids.toString();
    }

    /** Taps the bottom bar's challenges tab and waits for the joined ones from the server. */
    private static Challenges openChallengesTab(MainActivity main) {
        AHBottomNavigation bar = main.findViewById(R.id.bottomBar);
        for (int i = 0; i < bar.getItemsCount(); i++)
            if (bar.getItem(i).getTitle(main).equals(main.getString(R.string.LAB_CHALLENGES))) bar.getViewAtPosition(i).performClick();
        // The cast fails if the tab showed any other fragment.
        return loaded((Challenges) TestApp.shown(main));
    }

    private static Challenges loaded(Challenges list) {
        // Waits up to 10 s for loading to end, which the progress bar signals by going to GONE.
        assertTrue(TestApp.idleUntil(() -> list.getView().findViewById(R.id.progressBarChallenges).getVisibility() == View.GONE, 10000));
        return list;
    }

    private static List<ChallengeItem> items(Challenges list) {
        // The adapter's own list, so it includes header flags and any item added later.
        return ((ChallengesAdapter) ((RecyclerView) list.getView().findViewById(R.id.my_recyclerview)).getAdapter()).getChallengesList();
    }

    /** The card of the challenge with this id, laid out. */
    private static View card(Challenges list, int id) {
        RecyclerView rv = list.getView().findViewById(R.id.my_recyclerview);
        int pos = 0;
        while (items(list).get(pos).getId() != id) pos++;
        // Scrolls and idles first, because a RecyclerView has a holder only for positions that are
        // laid out.
        rv.scrollToPosition(pos);
        TestApp.idleFor(100);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Taps the card of the challenge with this id: its detail opens. */
    /** A link tapped in a challenge's description opens in the browser, and the description stays in place. */
    private static void linkOpensOutside(MainActivity main, android.webkit.WebView web, String url) {
        // The client claims the URL by returning true, and the activity's next started intent
        // carries that URL, so the link left the description.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        assertEquals(url, shadowOf(main).getNextStartedActivity().getDataString());
    }

    private static ChallengeDetail openDetail(MainActivity main, Challenges list, int id) {
        card(list, id).performClick();
        Fragment f = TestApp.shown(main);
        // The fragment itself is the assertion message, so a failure names what was shown instead.
        assertTrue(String.valueOf(f), f instanceof ChallengeDetail);
        return (ChallengeDetail) f;
    }

    private static AlertDialog dialogAfter(AlertDialog before) {
        // A new dialog is one that is not the same object as before and is showing; waits up to 10
        // s.
        assertTrue(TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void gpsOnAndGenderSet() {
        Context app = RuntimeEnvironment.getApplication();
        // Turns on GPS in the location manager's shadow and stores a gender in the default
        // preferences; the tests that press a challenge's action button call this first.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ProfileHelper.GENDER_PREF, "male").commit();
    }

    @Test
    public void listGroupsTheSeasonsChallengesByStatusAndMarksTheJoinedOnes() throws Exception {
        String user = TestApp.registerAndLogIn("ch");
        // Joins challenge 2 on the server before the list loads, so it is listed as joined.
        TestApp.post("https://data.app.example/challenges/inputChallenges.php", "username", user, "challenge_id", "2", "action", "join");
        Challenges list = openChallengesTab(TestApp.startMain());

        // Winter: the summer challenge is left out; the closed one (first in the table's order) comes after the open ones.
        List<String> shown = new ArrayList<>();
        // Each item is written as id, status and "+" if it has a header: "1open+" is challenge 1,
        // open, first of its group.
        for (ChallengeItem c : items(list)) shown.add(c.getId() + c.getStatus() + (c.hasHeader() ? "+" : ""));
        // Two groups: open (1 with the header, then 2) and closed (5 with its own header).
        assertEquals("[1open+, 2open, 5closed+]", shown.toString());
        assertEquals(View.VISIBLE, card(list, 1).findViewById(R.id.button_join).getVisibility());
        assertEquals(View.GONE, card(list, 2).findViewById(R.id.button_join).getVisibility());
        assertNotNull(card(list, 2).findViewById(R.id.joined_band).getBackground());

        // A row that showed a challenge without dates, texts or image shows them again for the next one.
        RecyclerView rv = list.getView().findViewById(R.id.my_recyclerview);
        ChallengesAdapter adapter = (ChallengesAdapter) rv.getAdapter();
        // A challenge with id 9 that has only a name, type and status, added as position 3.
        adapter.addItem(new ChallengeItem(9, 0, "Bare", null, null, "tracking", null, null, "open", null, null, null, null, "", null, "en", false));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(rv, 0);
        // Binds a new holder to the bare item, then binds the same holder to item 0: the fields
        // hidden for the bare item must be visible again, as in a recycled row.
        adapter.onBindViewHolder(row, 3);
        int[] fields = {R.id.startdate_value, R.id.enddate_value, R.id.description_value, R.id.participants_value,
                R.id.sponsor_value, R.id.place_value, R.id.prize_value, R.id.img_challenge};
        for (int id : fields) assertTrue(row.itemView.findViewById(id).getVisibility() != View.VISIBLE);
        adapter.onBindViewHolder(row, 0);
        for (int id : fields) assertEquals(View.VISIBLE, row.itemView.findViewById(id).getVisibility());
    }

    @Test
    public void joinFromACardThenTheDialogOpensTheDetailAndItsStandings() throws Exception {
        String user = TestApp.registerAndLogIn("ch");
        MainActivity main = TestApp.startMain();
        Challenges list = openChallengesTab(main);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        card(list, 1).findViewById(R.id.button_join).performClick();
        // Joining from the card shows a dialog.
        AlertDialog joinedDialog = dialogAfter(before);
        assertEquals("[1]", joined(user));
        // After the join, the card hides its join button.
        assertEquals(View.GONE, card(list, 1).findViewById(R.id.button_join).getVisibility());

        // The dialog's positive button opens the challenge detail.
        joinedDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(100);
        ChallengeDetail detail = (ChallengeDetail) TestApp.shown(main);
        detail.getView().findViewById(R.id.view_standings).performClick();
        Fragment standings = TestApp.shown(main);
        assertTrue(standings instanceof ChallengesRankings);
        // The standings receive the logged-in username as an argument.
        assertEquals(user, standings.getArguments().getString("username"));
    }

    @Test
    public void joinFromTheDetailDoItAndAbandon() throws Exception {
        String user = TestApp.registerAndLogIn("ch");
        gpsOnAndGenderSet();
        MainActivity main = TestApp.startMain();
        ChallengeDetail detail = openDetail(main, openChallengesTab(main), 1);
        Button action = detail.getView().findViewById(R.id.action_button);
        // Before the user joins, the action button offers to join.
        assertEquals(main.getString(R.string.LAB_CHALLENGE_SPONSORED_JOIN), action.getText().toString());
        linkOpensOutside(main, detail.getView().findViewById(R.id.webView_window), "https://www.resort.example/rules");

        // The latest dialog before the click, so dialogAfter can tell when the join dialog
        // appears.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        action.performClick();
        AlertDialog joinedDialog = dialogAfter(progress);
        assertEquals("[1]", joined(user));
        // After the join, the same button offers to record a track.
        assertEquals(main.getString(R.string.LAB_RECORD_TRACK), action.getText().toString());
        // The negative button closes the dialog and stays on the detail.
        joinedDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idleFor(100);

        // "Do it": a tracking challenge opens the tracker.
        action.performClick();
        assertTrue(TestApp.shown(main) instanceof Tracker);
        main.getFragmentManager().popBackStackImmediate();
        // The action button is looked up again after going back to the detail.
        Button action2 = detail.getView().findViewById(R.id.action_button);
        // Kept to prove that abandoning shows no new dialog.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();

        // Abandon from the menu: the server forgets it, the join button is back, and no "joined" message.
        shadowOf(main).clickMenuItem(R.id.action_abandon);
        assertTrue(TestApp.idleUntil(() -> joined(user).equals("[]"), 10000));
        // Waits for the label without asserting the result; the next line checks it.
        TestApp.idleUntil(() -> action2.getText().toString().equals(main.getString(R.string.LAB_CHALLENGE_SPONSORED_JOIN)), 5000);
        assertEquals(main.getString(R.string.LAB_CHALLENGE_SPONSORED_JOIN), action2.getText().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == last);
    }

    @Test
    public void timedRoutesFromTheLaunchLinkOpenTheRouteMap() throws Exception {
        String user = TestApp.registerAndLogIn("ch");
        // Joins challenge 3 on the server before launch.
        TestApp.post("https://data.app.example/challenges/inputChallenges.php", "username", user, "challenge_id", "3", "action", "join");
        gpsOnAndGenderSet();
        TestApp.onboardingSeen();
        // The startFragment extra opens the timed routes list directly, without using the tab.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("startFragment", "rutescronometrades");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Challenges list = loaded((Challenges) TestApp.shown(main));
        // Only the joined skimo challenge is listed.
        assertEquals(1, items(list).size());
        assertEquals("skimo", items(list).get(0).getType());

        ChallengeDetail detail = openDetail(main, list, 3);
        Button action = detail.getView().findViewById(R.id.action_button);
        assertEquals(main.getString(R.string.LAB_START_NAME), action.getText().toString());
        action.performClick();
        Fragment map = TestApp.shown(main);
        assertTrue(map instanceof RouteMap);
        // The route map receives the challenge id as a string.
        assertEquals("3", map.getArguments().getString("challengeId"));
    }

    @Test
    public void aPhotoChallengeOpensTheGalleryAndItsIntroOnce() throws Exception {
        String user = TestApp.registerAndLogIn("ch");
        TestApp.post("https://data.app.example/challenges/inputChallenges.php", "username", user, "challenge_id", "2", "action", "join");
        gpsOnAndGenderSet();
        MainActivity main = TestApp.startMain();
        ChallengeDetail detail = openDetail(main, openChallengesTab(main), 2);
        Button action = detail.getView().findViewById(R.id.action_button);
        // For a joined photo challenge, the button offers geolocated photos.
        assertEquals(main.getString(R.string.SN_TRACKER_GEOLOCATED), action.getText().toString());
        action.performClick();
        TestApp.idleFor(300);
        // The first press shows the intro before anything else.
        assertTrue(TestApp.shown(main) instanceof ChallengeIntro);
        assertTrue(TestApp.idleUntil(() -> main.getTitle().toString().equals("Take geolocated photos"), 5000));
        linkOpensOutside(main, TestApp.shown(main).getView().findViewById(R.id.webView), "https://www.resort.example/rules");

        // The intro's button puts the challenges list on top; going back shows the gallery that
        // opened under it.
        TestApp.shown(main).getView().findViewById(R.id.goto_challenges_button).performClick();
        assertTrue(loaded((Challenges) TestApp.shown(main)) != null);
        main.getFragmentManager().popBackStackImmediate();
        assertTrue(TestApp.shown(main) instanceof SkitudeGallery);

        // Shown once: the gallery opens straight away the next time.
        main.getFragmentManager().popBackStackImmediate();
        ((Button) TestApp.shown(main).getView().findViewById(R.id.action_button)).performClick();
        // The same 300 ms idle as for the first press.
        TestApp.idleFor(300);
        assertTrue(TestApp.shown(main) instanceof SkitudeGallery);
    }
}
