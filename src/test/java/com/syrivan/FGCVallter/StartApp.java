package com.syrivan.FGCVallter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -Pstart test): starts the app as its launcher does, with CoorpApplication from the manifest,
 * runs the launch sync it starts, lets the splash's time pass, follows each activity started, prints what each screen
 * shows and saves a PNG of it under target/screens; then launches the app a second time, as a user does after the
 * first run. Its display is the 1080x1920 one it draws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        int screen = 1;
        for (int run = 1; run <= 2; run++) {
            System.out.println("== Launch " + run);
            screen = launch(dir, screen);
        }
    }

    private static int launch(File dir, int screen) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        Class<? extends Activity> launcher = CoorpSplashActivity.class;
        for (int n = 0; launcher != null && n < 6; n++, screen++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
            Activity activity = controller.get();
            // The launch sync the app started runs, as the platform would run its service.
            TestApp.runStarted(DataBaseDownloaderService.class);
            TestApp.idleFor(3000);
            System.out.println("== Screen " + screen + ": " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            print(root, "  ");
            save(root, new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"));
            Intent next = shadowOf(activity).getNextStartedActivity();
            launcher = null;
            if (next != null && next.getComponent() != null) {
                System.out.println("   starts " + next.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                launcher = c;
                intent = next;
            }
        }
        return screen;
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }

    private static void save(View root, File file) throws Exception {
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
