/*
 * Holds one activity, a back-press callback slot that stays null until assigned, and a thread-safe
 * copy-on-write list of callbacks that starts empty.
 */
package app.bundle;

import app.ximei.rent.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityCallbacks {
    public androidx.activity.OnBackPressedCallback backCallback;
    public final MainActivity activity;
    public final CopyOnWriteArrayList callbacks;

    public ActivityCallbacks(MainActivity activity) {
        this.activity = activity;
        this.callbacks = new CopyOnWriteArrayList<>();
    }
}
