/*
 * Robolectric tests of the contacts (family and friends) screens, checked both on screen and in
 * the server's contact lists. Helpers sign a second user in directly, send contact requests from
 * that user, read back any user's contacts as "name:status" text, and open the contacts tabs
 * through the actions sheet of the bottom bar. The tests cover syncing and deleting from the list,
 * the map of contacts who share a position, searching for a user and sending a request, with every
 * request to the contacts host going over https, and confirming a pending request from the dialog
 * the main screen shows.
 */
package com.syrivan.FGCVallter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.gms.maps.model.Marker;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeFF;
import com.syrivan.skitudelibrary.FamilyAndFriends.ContactFF;
import com.syrivan.skitudelibrary.FamilyAndFriends.FFTabs;
import com.syrivan.skitudelibrary.FamilyAndFriends.FamilyAndFriendsMap;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import static com.syrivan.FGCVallter.TestApp.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts (FFTabs): the list and its sync, delete, the map, find and add, and a request confirmed from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    /**
     * Base address of the contacts scripts; each helper appends a script name.
     */
    private static final String FF = "https://data.backend.example/ff/";

    private static String sessionOf(String user) throws Exception {
        // Signs the user in with the username reversed as the password and returns the new session
        // id.
        return TestApp.post("https://data.snowapp.example/users/loginUserFB.php", "userid", user,
                "password", new StringBuilder(user).reverse().toString(), "lang", "en", "loginType", "",
                "AppId", "com.syrivan.FGCVallter").getString("sessionid");
    }

    private static String mySession() {
        // Session of the user logged in to the app, read from the app's own preferences.
        return SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).getString("sessionid", "");
    }

    /** The server's contacts of this user, as "name:status" entries. */
    private static String contactsOf(String user, String session) throws Exception {
        JSONArray a = TestApp.post(FF + "getContacts.php", "username", user, "sessionid", session).getJSONArray("contacts");
        StringBuilder b = new StringBuilder();
        // Joins the entries with spaces and trims the trailing one, e.g. "u1:1 u2:0"; an empty
        // array gives "".
        for (int i = 0; i < a.length(); i++) b.append(a.getJSONObject(i).getString("username")).append(':').append(a.getJSONObject(i).getInt("status")).append(' ');
        return b.toString().trim();
    }

    /** A second user who sent me a contact request; confirmed on the server too when asked. */
    private static String requestFrom(String me, boolean confirmed, String session) throws Exception {
        String other = TestApp.register("ff");
        // The other user gets a session of their own, so the request is sent as that user.
        String otherSession = sessionOf(other);
        TestApp.post(FF + "addContact.php", "username", other, "sessionid", otherSession, "unamecontact", me);
        // Confirmation is sent as me with my session; the tests expect status 1 after confirming
        // and 0 while pending.
        if (confirmed) TestApp.post(FF + "confirmContact.php", "username", me, "sessionid", session, "unamecontact", other);
        return other;
    }

    /** The actions tab, then its contacts entry: the contacts tabs open on this tab. */
    private static FFTabs openContacts(MainActivity main, int tab) {
        AHBottomNavigation bar = main.findViewById(R.id.bottomBar);
        for (int i = 0; i < bar.getItemsCount(); i++)
            if (bar.getItem(i).getTitle(main).equals(main.getString(R.string.LAB_TITLE_ACTIONS))) bar.getViewAtPosition(i).performClick();
        TestApp.idleFor(100);
        // The actions tab opens a bottom-sheet dialog fragment, taken as the first support
        // fragment; its contacts entry opens FFTabs.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().getFragments().get(0);
        sheet.getDialog().findViewById(R.id.layout_contacts).performClick();
        FFTabs tabs = (FFTabs) TestApp.shown(main);
        ((TabLayout) tabs.getView().findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // The tests use tab 0 for the list, 1 for the map and 2 for search.
        TestApp.idleFor(300);
        return tabs;
    }

    @Test
    public void theListSyncsFromTheServerAndALongPressDeletes() throws Exception {
        String me = TestApp.registerAndLogIn("ff");
        String friend = requestFrom(me, true, mySession());
        MainActivity main = TestApp.startMain();
        FFTabs tabs = openContacts(main, 0);
        RecyclerView rv = tabs.getView().findViewById(R.id.my_recycler_view);
        // Waits until the adapter has one item and that item is laid out, so getChildAt(0) exists.
        assertTrue(TestApp.idleUntil(() -> rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1, 10000));
        assertEquals(friend, ((TextView) rv.getChildAt(0).findViewById(R.id.name_entry)).getText().toString());

        // A long press asks to delete, and the positive button confirms.
        rv.getChildAt(0).performLongClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(() -> contactsOf(me, mySession()).isEmpty(), 10000));
        assertTrue(TestApp.idleUntil(() -> rv.getAdapter().getItemCount() == 0, 5000));
        // The deleted contact is also gone from the local contacts database.
        assertTrue(DataBaseHelperSkitudeFF.getInstance(main).getMyContacts(me).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theMapShowsTheContactsWithAPosition() throws Exception {
        String me = TestApp.registerAndLogIn("ff");
        String located = requestFrom(me, true, mySession());
        requestFrom(me, true, mySession()); // a contact who shares no position
        // The located contact turns on position sharing, with the username sent as Base64 without
        // line breaks, and then reports a position through a new session.
        TestApp.post("https://data.service.example/users/updateExtrainfo.php", "usernameb64",
                Base64.encodeToString(located.getBytes(), Base64.NO_WRAP), "share_position", "1");
        TestApp.post("https://data.service.example/users/setNewAppSession.php", "username", located, "lat", "42.5", "lon", "1.6");
        MainActivity main = TestApp.startMainWithData();
        FFTabs tabs = openContacts(main, 1);
        FamilyAndFriendsMap map = null;
        for (android.app.Fragment f : tabs.getChildFragmentManager().getFragments()) if (f instanceof FamilyAndFriendsMap) map = (FamilyAndFriendsMap) f;
        // Private marker map read by reflection, with one marker per contact who has a position.
        Map<Marker, ContactFF> markers = (Map<Marker, ContactFF>) field(map, "markersContacts");
        assertTrue(TestApp.idleUntil(() -> !markers.isEmpty(), 10000));
        TestApp.idleFor(1000); // the reload after the sync
        // Only the contact who shares a position gets a marker.
        assertEquals(1, markers.size());
        Marker m = markers.keySet().iterator().next();
        assertEquals(located, markers.get(m).getContactUsername());
        assertEquals(42.5, m.getPosition().latitude, 1e-6);
        // With the resort's slopes and lifts (4 and 3 in the map database) drawn under them.
        List<?> lines = field(field(map, "map"), "polylines");
        assertEquals(7, lines.size());
    }

    @Test
    public void findAUserAndSendARequest() throws Exception {
        String me = TestApp.registerAndLogIn("ff");
        String other = TestApp.register("zz");
        // Records every request the app makes from here on; checked at the end.
        List<java.net.URI> asked = TestApp.recordRequests();
        MainActivity main = TestApp.startMain();
        FFTabs tabs = openContacts(main, 2);
        View search = null;
        // The search tab's fragment is the one whose view contains the search field.
        for (android.app.Fragment fr : tabs.getChildFragmentManager().getFragments()) if (fr.getView() != null && fr.getView().findViewById(R.id.ff_search_view) != null) search = fr.getView();
        ((SearchView) search.findViewById(R.id.ff_search_view)).setQuery(other, true);
        ListView results = search.findViewById(R.id.searchListView);
        assertTrue(TestApp.idleUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1, 10000));
        assertEquals(other, results.getAdapter().getItem(0));

        // Clicking the result asks whether to send a request; confirming sends it, and a new
        // dialog reports the outcome.
        results.performItemClick(results.getChildAt(0), 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask, 10000));
        assertEquals(main.getString(R.string.FFSU_RESPONSEADDCONTACTMESSAGE_OK), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The other user now sees me as pending, with status 0.
        assertEquals(me + ":0", contactsOf(other, sessionOf(other)));
        // The session goes over TLS only.
        assertTrue(asked.toString(), asked.stream().anyMatch(u -> u.toString().startsWith("https://data.backend.example/ff/addContact")));
        assertTrue(asked.toString(), asked.stream().noneMatch(u -> u.getScheme().equals("http") && u.getHost().equals("data.backend.example")));
    }

    @Test
    public void aPendingRequestIsConfirmedFromTheMainScreen() throws Exception {
        String me = TestApp.registerAndLogIn("ff");
        // The request stays unconfirmed, so no session is needed.
        String friend = requestFrom(me, false, null);
        MainActivity main = TestApp.startMain();
        // The main screen asks with a dialog whose message is the requester's username.
        assertTrue(TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && friend.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming lists the friend with status 1 on the server and stores exactly one local
        // contact.
        assertTrue(TestApp.idleUntil(() -> contactsOf(me, mySession()).equals(friend + ":1")
                && DataBaseHelperSkitudeFF.getInstance(main).getMyContacts(me).size() == 1, 10000));
    }
}
