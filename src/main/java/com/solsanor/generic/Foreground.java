/*
 * Tracks whether any activity of the app is showing and tells registered listeners on each change.
 * One instance is registered with the Application in init and then receives every activity's
 * resume and pause on the main thread. A resume switches to foreground at once, while a pause
 * posts a delayed check to a main-looper handler that a later resume or pause cancels. The
 * foreground and paused flags are shared between these callbacks and that check.
 */
package com.solsanor.generic;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground, from the activities' lifecycle: the first resume after
 * none was resumed (the app's start included) is "became foreground"; a pause not followed by
 * another resume within CHECK_DELAY ms is "became background".
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public static final long CHECK_DELAY = 500;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground instance;

    /**
     * Starts false, so the very first resume reports becoming foreground.
     */
    private boolean foreground = false;
    private boolean paused = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets a listener add or remove listeners from inside its own callback
     * while the list is being walked. Adding the same listener twice makes it called twice.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the last posted background check, so that a newer pause or resume can cancel it and at
     * most one stays pending.
     */
    private Runnable check;

    /**
     * Registers only on the first call. Later calls return the same instance and ignore their
     * argument, and get() works only after one init.
     */
    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get() {
        if (instance == null) throw new IllegalStateException("Foreground is not initialised: call init(Application) first");
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        if (check != null) handler.removeCallbacks(check);
        if (wasBackground) {
            for (Listener l : listeners) l.onBecameForeground();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        if (check != null) handler.removeCallbacks(check);
        // Example: activity A pauses at t=0 and B resumes at t=100 ms, so this check is removed
        // before t=500 and no background event fires. If nothing resumes, the check runs at t=500,
        // finds paused still true and reports background once.
        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                if (foreground && paused) {
                    foreground = false;
                    for (Listener l : listeners) l.onBecameBackground();
                }
            }
        }, CHECK_DELAY);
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
