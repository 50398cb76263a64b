package com.syrivan.FGCVallter;

import android.app.Activity;
import android.app.Fragment;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.syrivan.skitudelibrary.Databases.DataBaseDownloaderService;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: waiting for the app's background work, and a user on the server stand-in. */
public final class TestApp {
    private static final AtomicInteger users = new AtomicInteger();

    private TestApp() {
    }

    /** Runs the main looper, its clock going on with real time, letting background threads (AsyncTask, Volley, services) work, until the condition holds. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) {
        long last = System.currentTimeMillis(), end = last + timeoutMs;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            try {
                if (Boolean.TRUE.equals(condition.call())) return true;
                if (System.currentTimeMillis() > end) return false;
                Thread.sleep(50);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for the given time, letting background work go on. */
    public static void idleFor(long ms) {
        idleUntil(() -> false, ms);
    }

    /** Sends a form POST to the server stand-in (through the proxy settings of the run) and returns its JSON answer. */
    public static JSONObject post(String url, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) answer.write(b, 0, n);
        }
        return new JSONObject(answer.toString("UTF-8"));
    }

    /** A private field of the object or of its class's ancestors (what a screen keeps, e.g. its map). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A new user name, unique in this run. */
    public static String newUserName(String prefix) {
        return prefix + System.nanoTime() % 100000000 + users.incrementAndGet();
    }

    /** Registers a user on the server stand-in; the password is the user name reversed. */
    public static String register(String prefix) throws Exception {
        String user = newUserName(prefix);
        JSONObject r = post("https://data.service.example/users/registerUser.php?", "username", user,
                "email", user + "@mail.example", "password", new StringBuilder(user).reverse().toString(),
                "AppId", "1", "AppIdCorrect", "com.syrivan.FGCVallter", "groups", "1,1", "lang", "en");
        if (!"success".equals(r.optString("result"))) throw new AssertionError("register: " + r);
        return user;
    }

    /** Registers a user and keeps its session as the app's login does. */
    public static String registerAndLogIn(String prefix) throws Exception {
        String user = register(prefix);
        JSONObject r = post("https://data.snowapp.example/users/loginUserFB.php", "userid", user,
                "password", new StringBuilder(user).reverse().toString(), "lang", "en", "loginType", "",
                "AppId", "com.syrivan.FGCVallter");
        if (!"success".equals(r.optString("result"))) throw new AssertionError("login: " + r);
        SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).getEditor();
        editor.putString("username", r.getString("username"));
        editor.putString("sessionid", r.getString("sessionid"));
        editor.putString("fullname", r.getString("fullname"));
        editor.commit();
        return user;
    }

    /** The addresses the app's connections go to from now on, as the JVM's proxy settings are asked for them. */
    public static List<URI> recordRequests() {
        List<URI> asked = new CopyOnWriteArrayList<>();
        ProxySelector settings = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                return settings.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                settings.connectFailed(uri, address, e);
            }
        });
        return asked;
    }

    /** Starts the main screen as the splash does after the first run, and lets its start-up work run. */
    public static MainActivity startMain() {
        onboardingSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(500);
        return main;
    }

    /**
     * Runs the intent services of that class which the app started, as the platform would (Robolectric only records
     * started services); other started services are let go.
     */
    public static void runStarted(Class<? extends IntentService> service) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                Robolectric.buildIntentService(service, i).create().handleIntent();
            }
        }
        // The work they hand on to the serial AsyncTask executor ends before the test goes on (or ends).
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        idleUntil(() -> drained.getCount() == 0, 30000);
        idleFor(300);
    }

    /** The main screen after the launch sync that the application started (DataBaseDownloaderService) has run. */
    public static MainActivity startMainWithData() {
        runStarted(DataBaseDownloaderService.class);
        MainActivity main = startMain();
        runStarted(DataBaseDownloaderService.class);
        return main;
    }

    /** The fragment shown in the main screen's container (R.id.main_container), after pending transactions. */
    public static Fragment shown(Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(com.syrivan.skitudelibrary.R.id.main_container);
    }

    /** Lays the view out at 600 x 400 px and draws it; the points of each path it drew in the colour (Robolectric's canvas records them). */
    public static List<List<ShadowPath.Point>> drawnPaths(View view, int colour) {
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        List<List<ShadowPath.Point>> paths = new ArrayList<>();
        for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++) {
            if (drawn.getDrawnPathPaint(i).getColor() == colour) paths.add(((ShadowLegacyPath) Shadow.extract(drawn.getDrawnPath(i))).getPoints());
        }
        return paths;
    }

    /** Marks the onboarding as seen, as its screen does, so the app starts on its main screen. */
    public static void onboardingSeen() {
        SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).getEditor().putBoolean("first_time_run", false).commit();
    }
}
