/*
 * Robolectric tests of the app's background work: the database sync at launch and the session it
 * reports, the photo upload queue with its progress bar, and a push message that becomes a
 * notification and then an in-app dialog. Before each test the database helper singletons are
 * cleared by reflection, and the login and message keys are removed from shared preferences, so
 * each test opens its own databases and starts logged out. Robolectric records the services an app
 * starts instead of running them, so the tests drain that record or run the services explicitly
 * through TestApp. Server state is read back with direct TestApp.post calls.
 */
package com.syrivan.FGCVallter;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.syrivan.skitudelibrary.Databases.DataBaseDownloaderService;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeGeophotos;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.GCMIntentService;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeApplication;

import org.junit.Before;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.syrivan.skitudelibrary.Utils.UploadEvents;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Data sync, upload queue, push. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Robolectric's application for the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets a static field to null by reflection, dropping the instance the helper class keeps in
     * it.
     */
    private static void reset(Class<?> helper, String field) throws Exception {
        Field f = helper.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void freshHelpers() throws Exception {
        // Static singletons outlive a test while each test has its own data folder: start on this test's files.
        reset(DataBaseHelperAppData.class, "AppDataInstance");
        reset(DataBaseHelperSkitudeRTDATA.class, "RTDATAInstance");
        reset(DataBaseHelperSkitudeGeophotos.class, "SkitudeGeophotosInstance");
        // commit writes synchronously, so the removals are in place before the test body runs.
        SharedPreferencesHelper.getInstance(app).getEditor().remove("username").remove("sessionid").remove("newMessage").commit();
    }

    /** Runs the services the app started, as the system would. */

    private static int sessions() throws Exception {
        // Reads the server's session counter for app_id test; the sync test compares it before and
        // after.
        return TestApp.post("https://data.snowservice.example/setNewAppSession.php?", "app_id", "test").getInt("session");
    }

    @Test
    public void launchSyncReplacesTheDatabasesAndReports() throws Exception {
        while (shadowOf(app).getNextStartedService() != null) ; // the application's own start
        TestApp.idleFor(500);
        int before = sessions();
        // Version of the database that ships with the app, read before any download.
        long bundled = DataBaseHelperAppData.getInstance(app).getDBVersion();
        AtomicInteger appDataCalls = new AtomicInteger();
        // Counts how often the application callback fires; the sync must fire it exactly once.
        SkitudeApplication.getInstance().setApplicationCallbacks(appDataCalls::incrementAndGet);

        // Code 0 starts a sync, and runStarted then runs the queued downloader service as the
        // system would.
        SkitudeApplication.getInstance().startSynchroTaskwithCode(0);
        TestApp.runStarted(DataBaseDownloaderService.class);
        assertTrue(DataBaseHelperAppData.getInstance(app).getDBVersion() > bundled);
        assertTrue(DataBaseHelperSkitudeRTDATA.getInstance(app).existTableInRTDATA("Metadata"));
        assertEquals(1, appDataCalls.get());
        // Waits up to 5 s for at least two new sessions: with before = 10, the check passes once
        // the counter reaches 12.
        assertTrue(TestApp.idleUntil(() -> sessions() > before + 1, 5000));

        // Back in the foreground within 20 s: nothing starts. Offline: nothing starts.
        SkitudeApplication.getInstance().onBecameForeground();
        assertNull(shadowOf(app).getNextStartedService());
        // With no active network info, ConnectivityManager reports the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SkitudeApplication.getInstance().startSynchroTaskwithCode(1);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void queuedPhotoIsUploadedAndTheBarFollows() throws Exception {
        // Photos are queued under this logged-in username.
        TestApp.registerAndLogIn("upload");
        File photo = new File(app.getFilesDir(), "JPEG_1.jpg");
        // Writes a real 8x6 JPEG, so the first queued photo has bytes to send.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        long ts = System.currentTimeMillis() / 1000;
        // Two queued photos with timestamps one second apart: the first points to the file just
        // written, the second to a path that does not exist, so one upload succeeds and one fails.
        DataBaseHelperSkitudeGeophotos.getInstance(app).executeInsertQuery(ts, "JPEG_1.jpg", "01/02/2025", "10:00", ts, 0, 42.4, 2.26, photo.getPath(), app);
        DataBaseHelperSkitudeGeophotos.getInstance(app).executeInsertQuery(ts + 1, "gone.jpg", "01/02/2025", "10:01", ts + 1, 0, 42.4, 2.26, "/missing/gone.jpg", app);
        MainActivity main = TestApp.startMain();

        UploadBar bar = new UploadBar(main);
        // Registered on the default EventBus, so it sees every thread-pool size event that the
        // upload posts.
        EventBus.getDefault().register(bar);
        SkitudeApplication.getInstance().startUploadQueueIfNeeded();
        // Passes once the bar was seen visible at some event and is hidden again, meaning the
        // queue finished.
        assertTrue(TestApp.idleUntil(() -> bar.shown && main.findViewById(R.id.subBar).getVisibility() == View.GONE, 10000));
        // The uploaded photo has its url; the one that failed stays queued (no url).
        assertEquals(1, DataBaseHelperSkitudeGeophotos.getInstance(app).getNotSynchroGeophotos(
                SharedPreferencesHelper.getInstance(app).getString("username", "")).size());
    }

    @Test
    public void pushBecomesANotificationThenADialog() throws Exception {
        // No token from the GCM stand-in: registration sends none.
        SkitudeApplication.getInstance().registerIdPush();
        TestApp.idleFor(500);
        assertEquals("", SharedPreferencesHelper.getInstance(app).getString("registration_id", ""));

        // Has the server create the push and takes its id, which becomes both the idpush extra and
        // the notification id looked up below.
        int id = TestApp.post("https://data.snowapp.example/push/sendPush.php", "title", "Fresh snow", "body", "20 cm tonight",
                "option", "news", "id", "0", "url", "", "app_id", app.getPackageName()).getInt("id");
        // Builds the broadcast that a push delivery sends, limited by category to this app's
        // package.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", "Fresh snow").putExtra("message", "20 cm tonight").putExtra("idpush", String.valueOf(id));
        app.sendBroadcast(push);
        TestApp.idleFor(100);
        // Runs the service that the broadcast started; it posts the notification under the push
        // id.
        TestApp.runStarted(GCMIntentService.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(id);
        // Tapping the notification opens the splash activity.
        assertEquals(CoorpSplashActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        MainActivity main = TestApp.startMain();
        // Opening the main screen shows the push as a dialog titled with the push title.
        assertTrue(TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && "Fresh snow".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString()), 5000));
        // The notification is gone once the dialog has been shown.
        assertEquals(0, shadowOf(manager).size());
    }

    /** Records whether the upload bar was shown while the queue worked (the upload itself may be quicker than a look). */
    public static class UploadBar {
        private final MainActivity main;
        boolean shown;

        UploadBar(MainActivity main) {
            this.main = main;
        }

        @Subscribe
        public void on(UploadEvents.SendThreadPoolSize event) {
            // Called for each pool-size event; once any event sees the bar visible, shown stays
            // true, because |= never clears it.
            shown |= main.findViewById(R.id.subBar).getVisibility() == View.VISIBLE;
        }
    }
}
