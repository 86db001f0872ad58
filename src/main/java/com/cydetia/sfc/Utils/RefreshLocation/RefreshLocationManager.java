/*
 * Singleton that tells registered observers when to reload, based on elapsed time or distance
 * moved. A Timer checks time thresholds every 10 s, and locationManagerUpdateDidChange checks
 * distance thresholds against the current location. Observers are expected to report each refresh
 * with willRefresh, then didSucceedToRefresh or didFailToRefresh. Those calls clear the
 * in-progress flag and either reset the baseline or apply backoff. The entity queue is concurrent
 * because the timer thread iterates it while other threads register or unregister.
 */
package com.cydetia.sfc.Utils.RefreshLocation;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.cydetia.sfc.Utils.Tools.LBLocationManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RefreshLocationManager {

    /**
     * Period and initial delay of the timer, in milliseconds.
     */
    public static int REFRESH_LOCATION_TIMER_DURATION = 10 * 1000; //milliseconds

    private ConcurrentLinkedQueue<RefreshLocationEntity> mEntities;
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Created eagerly, so the timer starts as soon as the class is loaded.
     */
    private static RefreshLocationManager ourInstance = new RefreshLocationManager();

    public static RefreshLocationManager getInstance() {
        return ourInstance;
    }

    private RefreshLocationManager() {
        this.mEntities = new ConcurrentLinkedQueue<>();

        this.mTimerTask = new TimerTask() {
            @Override
            public void run() {
                Log.d("RefreshLocationManager", "RLM - >>> start refreshTimeFired");

                long now = new Date().getTime() / 1000;

                for (RefreshLocationEntity entity : RefreshLocationManager.this.mEntities) {
                    // An observer that never calls willRefresh or updates its state is triggered
                    // again on every 10 s tick once its time threshold has passed.
                    if (entity.reloadTimeThreshold != null && (now - entity.lastTimestamp) >= entity.reloadTimeThreshold && !entity.reloadInProgress) {
                        if (entity.observer instanceof RefreshLocationProtocol) {
                            // The callback runs on the Timer's background thread, not the UI
                            // thread.
                            Log.d("RefreshLocationManager", "RLM - >>> " + entity.observer + " can be refresh");
                            ((RefreshLocationProtocol) entity.observer).refreshFromLocationManager();
                        }
                    }
                }
            }
        };

        this.mTimer = new Timer();
        this.mTimer.schedule(this.mTimerTask, REFRESH_LOCATION_TIMER_DURATION, REFRESH_LOCATION_TIMER_DURATION);
    }

    public void locationManagerUpdateDidChange() {
        Log.d("RefreshLocationManager", "RLM - >>> start locationManagerUpdateDidChange");

        LatLng now = LBLocationManager.getInstance().getCurrentLocation();

        for (RefreshLocationEntity entity : this.mEntities) {
            if (entity.reloadDistanceThreshold != null) {
                float[] distance = new float[1];
                // distanceBetween writes the distance in meters into distance[0]. It is measured
                // from the location saved at registration or at the last successful refresh.
                Location.distanceBetween(now.latitude, now.longitude, entity.lastLocation.latitude, entity.lastLocation.longitude, distance);

                if (distance[0] >= entity.reloadDistanceThreshold && !entity.reloadInProgress) {
                    if (entity.observer instanceof RefreshLocationProtocol) {
                        Log.d("RefreshLocationManager", "RLM - >>> " + entity.observer + " can be refresh");

                        ((RefreshLocationProtocol) entity.observer).refreshFromLocationManager();
                    }
                }
            }
        }
    }

    /**
     * Registering an observer that is already known keeps its original thresholds and state.
     */
    public static void registerObserver(RefreshLocationProtocol observer, Integer reloadTimeThreshold, Integer reloadDistanceThreshold) {
        RefreshLocationEntity entity = RefreshLocationManager.entityForObserver(observer);

        if (entity == null) {
            entity = new RefreshLocationEntity(observer, reloadTimeThreshold, reloadDistanceThreshold);
            RefreshLocationManager.getInstance().mEntities.add(entity);
        }
    }

    public static void unregisterObserver(RefreshLocationProtocol observer) {
        RefreshLocationEntity entity = RefreshLocationManager.entityForObserver(observer);

        if (entity != null) {
            RefreshLocationManager.getInstance().mEntities.remove(entity);
        }
    }

    /**
     * Marks the refresh as running so neither the timer nor location updates trigger this observer
     * again until it reports a result.
     */
    public static void willRefresh(Object observer) {

        RefreshLocationEntity entity = RefreshLocationManager.entityForObserver(observer);

        if (entity != null) {
            Log.d("RefreshLocationManager", "RLM - >>> " + observer + " willRefresh");

            entity.reloadInProgress = true;
        }
    }

    public static void didFailToRefresh(Object observer) {
        RefreshLocationEntity entity = RefreshLocationManager.entityForObserver(observer);

        if (entity != null) {
            Log.d("RefreshLocationManager", "RLM - >>> " + observer + " didFailToRefresh");

            entity.reloadInProgress = false;
            // Does not reset the time baseline; it only moves it forward by the backoff step.
            entity.updateRetryDuration();
        }
    }

    public static void didSucceedToRefresh(Object observer) {
        RefreshLocationEntity entity = RefreshLocationManager.entityForObserver(observer);

        if (entity != null) {
            Log.d("RefreshLocationManager", "RLM - >>> " + observer + " didSucceedToRefresh");

            entity.reloadInProgress = false;
            // Resets both the time and location baselines and the backoff step.
            entity.updateLastReloadTimeAndLocation();
        }
    }

    public static RefreshLocationEntity entityForObserver(Object observer) {
        for (RefreshLocationEntity entity : RefreshLocationManager.getInstance().mEntities) {
            // Matches by reference, so an equal but different object is not found.
            if (entity.observer == observer) {
                return entity;
            }
        }

        return null;
    }
}
