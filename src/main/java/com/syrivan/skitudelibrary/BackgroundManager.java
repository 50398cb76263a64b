/*
 * Turns per-activity resume and pause callbacks into app-wide foreground and background events for
 * registered listeners. get() lazily creates one shared instance and registers it with the
 * application, so callbacks arrive only after the first call to get(). A resume cancels any
 * pending background check and reports foreground if the app was marked background. A pause
 * schedules a delayed check on the main looper that marks the app as background and notifies
 * listeners, unless another resume arrives first. The state starts as background, so the first
 * resume after get() reports foreground.
 */
package com.syrivan.skitudelibrary;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners when the app comes to the foreground (an activity resumes while none was) and
 * when it goes to the background (no activity resumed again within a short delay).
 */
public class BackgroundManager implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * Milliseconds between a pause and the background event. When one activity pauses and the next
     * resumes, the resume falls inside this delay and cancels the event.
     */
    private static final long BACKGROUND_DELAY = 500;
    private static BackgroundManager instance;

    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so the delayed check runs on the main thread, the same thread as
     * the lifecycle callbacks. The flags are therefore read and written from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean inBackground = true;
    private Runnable backgroundCheck;

    public static synchronized BackgroundManager get() {
        if (instance == null) {
            instance = new BackgroundManager();
            SkitudeApplication.getInstance().registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void registerListener(Listener listener) {
        // Duplicates are ignored, so each listener is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
            backgroundCheck = null;
        }
        if (inBackground) {
            inBackground = false;
            // Iterates over a copy, so a listener may register another listener during the
            // callback without a ConcurrentModificationException.
            for (Listener l : new ArrayList<>(listeners)) {
                l.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only one check is pending at a time; a second pause before it fires keeps the first
        // timer.
        if (!inBackground && backgroundCheck == null) {
            backgroundCheck = new Runnable() {
                @Override
                public void run() {
                    // Cleared before the listeners run, so a pause during a listener call can
                    // schedule a fresh check.
                    backgroundCheck = null;
                    inBackground = true;
                    for (Listener l : new ArrayList<>(listeners)) {
                        l.onBecameBackground();
                    }
                }
            };
            handler.postDelayed(backgroundCheck, BACKGROUND_DELAY);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
