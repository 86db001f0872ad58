/*
 * Per-observer refresh state for RefreshLocationManager: the time and distance thresholds, when
 * and where the last reload happened, and whether one is in progress. After a failed refresh,
 * updateRetryDuration pushes the last timestamp forward by a growing step, so timer retries back
 * off.
 */
package com.cydetia.sfc.Utils.RefreshLocation;

import com.google.android.gms.maps.model.LatLng;
import com.cydetia.sfc.Utils.Tools.LBLocationManager;

import java.util.Date;

public class RefreshLocationEntity {

    public static int RETRY_MAX_DURATION = 300; //sec
    public static int RETRY_INITIAL_DURATION_STEP = 10; //sec

    public Object observer;
    /**
     * In seconds. Null turns off time-based refresh for this observer.
     */
    public Integer reloadTimeThreshold; //sec
    /**
     * In meters. Null turns off distance-based refresh for this observer.
     */
    public Integer reloadDistanceThreshold; //meters
    public long lastTimestamp;
    public LatLng lastLocation;
    public boolean reloadInProgress = false;

    private int retryDurationStep = RETRY_INITIAL_DURATION_STEP;

    public RefreshLocationEntity(Object observer, Integer reloadTimeThreshold, Integer reloadDistanceThreshold) {
        this.observer = observer;
        this.reloadTimeThreshold = reloadTimeThreshold;
        this.reloadDistanceThreshold = reloadDistanceThreshold;

        this.updateLastReloadTimeAndLocation();
    }

    public void resetRetryData() {
        this.retryDurationStep = RefreshLocationEntity.RETRY_INITIAL_DURATION_STEP;
    }

    public void updateLastReloadTimeAndLocation() {
        // Stored in epoch seconds, to match the manager's "now" computation.
        this.lastTimestamp = new Date().getTime() / 1000;
        this.lastLocation = LBLocationManager.getInstance().getCurrentLocation();

        this.resetRetryData();
    }

    public void updateRetryDuration() {
        this.lastTimestamp += this.retryDurationStep;

        // The step grows by 10 s per failure and is capped at 300. Example: steps of 10, 20, 30
        // push the timestamp forward 10, then 20, then 30 seconds, and the step resets to 10 on
        // the next success.
        this.retryDurationStep = Math.min(this.retryDurationStep + RefreshLocationEntity.RETRY_INITIAL_DURATION_STEP, RefreshLocationEntity.RETRY_MAX_DURATION);
    }
}
