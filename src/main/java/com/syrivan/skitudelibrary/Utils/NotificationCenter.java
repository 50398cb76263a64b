/*
 * Keeps, for each notification name, a list of callbacks. addObserver and removeObserver edit the
 * lists under the instance lock. postNotification copies a list under that lock and runs the
 * callbacks outside it, so a callback may add, remove or post without a
 * ConcurrentModificationException and without holding the lock.
 */
package com.syrivan.skitudelibrary.Utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * In-process observer list keyed by notification name. Observers run on the posting thread, in
 * the order they were added; they may remove themselves while running.
 */
public class NotificationCenter {

    public static final String NOTIFICATION_IMAGE_SAVED_LOCAL = "NOTIFICATION_IMAGE_SAVED_LOCAL";
    public static final String NOTIFICATION_IMAGE_UPLOAD = "NOTIFICATION_IMAGE_UPLOAD";
    public static final String NOTIFICATION_TRACK_SAVED_LOCAL = "NOTIFICATION_TRACK_SAVED_LOCAL";
    public static final String NOTIFICATION_TRACK_UPLOAD = "NOTIFICATION_TRACK_UPLOAD";

    public interface NotificationRunnable {
        void run(JSONObject notification);
    }

    /**
     * Created lazily by defaultCenter. Instances made with new keep separate observer lists.
     */
    private static NotificationCenter defaultCenter;
    private final HashMap<String, List<NotificationRunnable>> observers = new HashMap<>();

    public static synchronized NotificationCenter defaultCenter() {
        if (defaultCenter == null) {
            defaultCenter = new NotificationCenter();
        }
        return defaultCenter;
    }

    public synchronized void addObserver(String name, NotificationRunnable observer) {
        List<NotificationRunnable> list = observers.get(name);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(name, list);
        }
        // The same observer, compared by equals, is added only once, so it runs once per post.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public synchronized void removeObserver(String name, NotificationRunnable observer) {
        List<NotificationRunnable> list = observers.get(name);
        if (list != null) {
            // Removing an absent observer, or from an unknown name, does nothing. An emptied list
            // stays in the map.
            list.remove(observer);
        }
    }

    public void postNotification(String name, JSONObject payload) {
        List<NotificationRunnable> copy;
        synchronized (this) {
            List<NotificationRunnable> list = observers.get(name);
            if (list == null) return;
            // Because of the snapshot, an observer added during a post first runs on the next
            // post, and one removed during a post still runs in it.
            copy = new ArrayList<>(list);
        }
        for (NotificationRunnable observer : copy) {
            // An exception thrown by one observer reaches the poster and skips the observers after
            // it.
            observer.run(payload);
        }
    }
}
