package com.syrivan.FGCVallter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.RadarChart;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Timeline.Timeline;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** U1-U4: profiles and timelines, the photo gallery, leaderboards and statistics, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    /** Logs a user in on the server stand-in and returns its session id. */
    private static String logIn(String user) throws Exception {
        return TestApp.post("https://data.snowapp.example/users/loginUserFB.php", "userid", user,
                "password", new StringBuilder(user).reverse().toString(), "lang", "en", "loginType", "",
                "AppId", "com.syrivan.FGCVallter").getString("sessionid");
    }

    /** Uploads a recorded track for a user as the app's upload queue does (multipart, with its KML). */
    private static void uploadTrack(String user, String session, String type, int metres, long ms, int drop) throws Exception {
        String b = "----b", kml = "<kml><Placemark><LineString><coordinates>2.25,42.42,2200 2.26,42.43,2100</coordinates></LineString></Placemark></kml>";
        StringBuilder body = new StringBuilder();
        String[] kv = {"username", user, "sessionid", session, "app_id", "com.syrivan.FGCVallter", "type", type, "name", "Run",
                "resort_id", String.valueOf(Globalvariables.getIdResort()), "distance", String.valueOf(metres), "duration", String.valueOf(ms),
                "height_diff_neg", String.valueOf(-drop), "height_diff_pos", "120", "max_speed", "15"};
        for (int i = 0; i < kv.length; i += 2)
            body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(kv[i]).append("\"\r\n\r\n").append(kv[i + 1]).append("\r\n");
        body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"kml\"; filename=\"t.kml\"\r\n\r\n").append(kml).append("\r\n--").append(b).append("--\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL("https://data.snowservice.example/tracks/uploadTrack.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) answer.write(buf, 0, n);
        }
        assertEquals("success", new JSONObject(answer.toString("UTF-8")).getString("result"));
    }

    /** The first view under root showing the text (or whose content description it is). */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root.getVisibility() == View.VISIBLE && root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Taps what shows the text: the nearest view holding a click listener. */
    private static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static <T extends Fragment> T awaitShown(Activity a, Class<T> type) {
        assertTrue(type.getSimpleName(), TestApp.idleUntil(() -> type.isInstance(TestApp.shown(a)), 10000));
        return type.cast(TestApp.shown(a));
    }

    private static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text) != null;
    }

    /** Picks an item of the list dialog shown last. */
    private static void pick(int item) {
        TestApp.idleFor(300);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView l = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.support.v7.app.AlertDialog) d).getListView();
        l.performItemClick(l.getAdapter().getView(item, null, l), item, item);
        TestApp.idleFor(300);
    }

    /** Opens the "Interact" tile of the resort menu and picks the dialog's item. */
    private static void interact(MainActivity main, int item) {
        RecyclerView tiles = TestApp.shown(main).getView().findViewById(R.id.my_recycler_view);
        tiles.scrollToPosition(tiles.getAdapter().getItemCount() - 1);
        TestApp.idleFor(300);
        tap(tiles, s(com.syrivan.FGCVallter.R.string.FGC_LAB_INTERACTUA));
        pick(item);
    }

    private static RadarChart radar(View root) {
        if (root instanceof RadarChart) return (RadarChart) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RadarChart c = radar(((ViewGroup) root).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    private static float radarValue(View root, int axis) {
        return radar(root).getData().getDataSets().get(0).getYVals().get(axis).getVal();
    }

    @Test
    public void myProfileShowsFiguresRadarAndMyUploadedTrack() throws Exception {
        String better = TestApp.register("best");
        uploadTrack(better, logIn(better), "ski", 9000, 8400000, 900);
        String me = TestApp.registerAndLogIn("prof");
        MainActivity main = TestApp.startMain();
        String session = SharedPreferencesHelper.getInstance(main).getString("sessionid", "");
        uploadTrack(me, session, "ski", 5000, 3600000, 800);
        uploadTrack(me, session, "ski", 1000, 600000, 200);
        uploadTrack(me, session, "walking", 300, 60000, 10);

        tap(main.getWindow().getDecorView(), s(R.string.LAB_MYSKITUDE));
        Timeline profile = awaitShown(main, Timeline.class);
        View root = profile.getView();
        assertTrue(TestApp.idleUntil(() -> shows(main, "6 km") && shows(main, "1000 m") && radar(root) != null, 10000));
        assertTrue(shows(main, me));
        RecyclerView list = root.findViewById(R.id.my_recycler_view);
        assertTrue(TestApp.idleUntil(() -> list.getAdapter().getItemCount() == 4, 10000));

        assertEquals(50, radarValue(root, 0), 0.01);
        // Another activity picked in the header: its figures and its radar.
        JSONObject walking = TestApp.post("https://data.timeline-service.example/timeline/profile_statistics.php", "username",
                Base64.encodeToString(me.getBytes(), Base64.NO_WRAP)).getJSONObject("content").getJSONArray("activities").getJSONObject(1);
        root.findViewById(R.id.track_selector).performClick();
        pick(1);
        float resistance = (float) walking.getJSONObject("radar").getDouble("resistance");
        assertTrue(TestApp.idleUntil(() -> shows(main, "300 m") && radar(root) != null && radarValue(root, 0) == resistance, 5000));
    }

    @Test
    public void resortFeedOpensAnotherUsersProfileAndTracks() throws Exception {
        String other = TestApp.register("feed");
        uploadTrack(other, logIn(other), "snowboard", 2500, 1800000, 400);
        TestApp.registerAndLogIn("reader");
        MainActivity main = TestApp.startMain();

        interact(main, 0);
        Timeline feed = awaitShown(main, Timeline.class);
        assertTrue(TestApp.idleUntil(() -> shows(main, other) && shows(main, "2.5 km"), 10000));

        View card = find(feed.getView(), other);
        while (card.findViewById(R.id.user_photo) == null) card = (View) card.getParent();
        card.findViewById(R.id.user_photo).performClick();
        assertTrue(TestApp.idleUntil(() -> TestApp.shown(main) != feed && shows(main, other), 10000));
        Timeline profile = (Timeline) TestApp.shown(main);
        assertEquals(View.GONE, profile.getView().findViewById(R.id.contacts_button).getVisibility());

        // Adding the user as a contact, then the user's tracks.
        shadowOf(main).clickMenuItem(R.id.timeline_add_contact);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(() -> shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .equals(s(R.string.FFSU_RESPONSEADDCONTACTMESSAGE_OK)), 10000));
        ShadowDialog.getLatestDialog().dismiss();
        tap(profile.getView(), s(R.string.LAB_PROFILE_ICON_TRACKS));
        assertTrue(TestApp.idleUntil(() -> TestApp.shown(main) != profile && shows(main, "2.5 km"), 10000));
    }
}
