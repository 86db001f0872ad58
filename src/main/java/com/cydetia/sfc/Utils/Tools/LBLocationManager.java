/*
 * Keeps the device's last known position and an optional user-chosen position in the "SFC" shared
 * preferences, and feeds fused-location updates into them. One shared instance comes from
 * getInstance, and a call with an activity must come first, since it builds the Google API client
 * and sets the activity reference that startGettingLocation dereferences. startGettingLocation
 * checks location permission and connects the client. onConnected then stores the cached fix and
 * registers mLocationListener, whose fixes pass through makeUseOfNewLocation and notify
 * RefreshLocationManager. getCurrentLocation prefers the chosen coordinates over the last known
 * ones, and stopUpdatingLocation unregisters the listener and disconnects.
 */
package com.cydetia.sfc.Utils.Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Parse.Config;
import com.cydetia.sfc.Utils.RefreshLocation.RefreshLocationManager;

import java.lang.ref.WeakReference;

public class LBLocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final int MIN_UPDATE_DISTANCE_METERS = 50;
    private static final int MIN_UPDATE_TIME_MILLISECONDS = 30 * 1000;

    /**
     * Created when the class loads, so every getInstance call shares this object with its client,
     * activity reference and flag.
     */
    private static LBLocationManager ourInstance = new LBLocationManager();

    private GoogleApiClient mGoogleApiClient;
    /**
     * Held weakly so the manager does not keep the activity alive; it serves for permission checks
     * and preferences in startGettingLocation and as a guard in startUpdatingLocation.
     */
    private WeakReference<AppCompatActivity> mActivityWeakReference;
    /**
     * Set as soon as a connect is requested and cleared by stopUpdatingLocation or a failed
     * connection; while it is set, startGettingLocation does nothing.
     */
    private boolean mUpdatingLocation = false;

    /**
     * Passing null never adopts an activity or builds the client, so this returns the instance as
     * earlier calls left it.
     */
    public static LBLocationManager getInstance() {
        return LBLocationManager.getInstance(null);
    }

    public static LBLocationManager getInstance(AppCompatActivity activity) {
        // An activity is adopted only when none is held or the held one has been collected. The
        // client is built once, on the application context, and then reused.
        if (activity != null && (ourInstance.mActivityWeakReference == null || ourInstance.mActivityWeakReference.get() == null)) {
            ourInstance.mActivityWeakReference = new WeakReference<>(activity);

            if (ourInstance.mGoogleApiClient == null) {
                ourInstance.mGoogleApiClient = new GoogleApiClient.Builder(activity.getApplicationContext())
                        .addConnectionCallbacks(ourInstance)
                        .addOnConnectionFailedListener(ourInstance)
                        .addApi(LocationServices.API)
                        .build();
            }
        }

        return ourInstance;
    }

    private LBLocationManager() { }

    public void startGettingLocation() {
        // Requires an earlier getInstance call with an activity; nothing happens if the held
        // activity has been collected or updates are already running.
        if (mActivityWeakReference.get() != null && !mUpdatingLocation) {
            // Verify permission settings
            if (ActivityCompat.checkSelfPermission(mActivityWeakReference.get(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(mActivityWeakReference.get(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // We have permission, start requesting location
                this.startUpdatingLocation();
            } else {
                // We dont have permission
                SharedPreferences settings = mActivityWeakReference.get().getSharedPreferences("SFC", Context.MODE_PRIVATE);

                // 0.0f is the getFloat default here, so it marks a missing latitude; a stored
                // latitude of exactly zero is treated the same way.
                if (settings.getFloat("lastLatitude", 0.0f) == 0.0f) {
                    // Fall back to the default location from the config if none is stored yet
                    ParseGeoPoint defaultLocation = Config.getDefaultParseGeoPointFromConfig();
                    if (defaultLocation != null) {
                        // Same file name and mode as the activity's preferences above, so the
                        // write lands where getMyLatitude and getMyLongitude read.
                        SharedPreferences settingsPrivate = SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settingsPrivate.edit();

                        // Only the last-known keys are written, so getMyLatitude and
                        // getMyLongitude return the config point until makeUseOfNewLocation
                        // overwrites it.
                        editor.putFloat("lastLatitude", (float) defaultLocation.getLatitude());
                        editor.putFloat("lastLongitude", (float) defaultLocation.getLongitude());

                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Returns the stored device latitude, or the fixed fallback when the key is missing or there
     * is no application context; getMyLongitude works the same way.
     */
    public float getMyLatitude() {
        if (SFC.getAppContext() != null)
            return SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE).getFloat("lastLatitude", 48.8720f);
        else
            return 48.8720f;
    }

    public float getMyLongitude() {
        if (SFC.getAppContext() != null)
            return SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE).getFloat("lastLongitude", 2.3456f);
        else
            return 2.3456f;
    }

    /**
     * Stores the point as the chosen location only if it lies more than 20 m from the last known
     * device position. A closer point, for example one 15 m away, removes choosedLatitude and
     * choosedLongitude, so getCurrentLocation returns the device position. Both branches drop
     * choosedAddress, so setChoosedLocationDescription must follow this call; listeners are
     * notified either way. The argument is dereferenced, so it must not be null.
     */
    public void setLocation(LatLng location) {
        if (SFC.getAppContext() != null) {
            float[] results = new float[1];
            // results[0] receives the distance in meters between the two points.
            Location.distanceBetween(this.getMyLatitude(), this.getMyLongitude(), location.latitude, location.longitude, results);

            // Distance in meters
            if (results[0] > 20.0f) {
                SharedPreferences settings = SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putFloat("choosedLatitude", (float) location.latitude);
                editor.putFloat("choosedLongitude", (float) location.longitude);
                editor.remove("choosedAddress");
                editor.apply();
            } else {

                SharedPreferences settings = SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("choosedLatitude");
                editor.remove("choosedLongitude");
                editor.remove("choosedAddress");
                editor.apply();
            }

            RefreshLocationManager.getInstance().locationManagerUpdateDidChange();
        }
    }

    public void setChoosedLocationDescription(String description) {
        if (SFC.getAppContext() != null) {
            SharedPreferences settings = SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("choosedAddress", description);
            editor.apply();
        }
    }

    /**
     * The contains check makes this return null when no description was set or when setLocation or
     * makeUseOfNewLocation removed it.
     */
    public String getChoosedLocationDescription() {
        if (SFC.getAppContext() != null && SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE).contains("choosedAddress")) {
            return SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE).getString("choosedAddress", null);
        }

        return null;
    }

    /**
     * Only the presence of choosedLatitude decides; a missing choosedLongitude would read as the
     * fixed fallback.
     */
    private LatLng getChoosedLocation() {
        if (SFC.getAppContext() != null && SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE).contains("choosedLatitude")) {
            return new LatLng(SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE).getFloat("choosedLatitude", 48.8720f), SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE).getFloat("choosedLongitude", 2.3456f));
        }

        return null;
    }

    public float getCurrentLatitude() {
        return (float) this.getCurrentLocation().latitude;
    }

    public float getCurrentLongitude() {
        return (float) this.getCurrentLocation().longitude;
    }

    /**
     * A stored chosen location wins, so incoming device fixes change lastLatitude and
     * lastLongitude but not this result until the chosen keys are cleared.
     */
    public LatLng getCurrentLocation() {
        if (this.getChoosedLocation() != null) {
            return this.getChoosedLocation();
        } else {
            return new LatLng(this.getMyLatitude(), this.getMyLongitude());
        }
    }

    /**
     * Removes chosen and last-known keys alike, so later reads fall back to the fixed defaults;
     * unlike setLocation, no refresh is triggered.
     */
    public void clearCurrentLocation() {
        if (SFC.getAppContext() != null) {
            SharedPreferences settings = SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("choosedAddress");
            editor.remove("choosedLatitude");
            editor.remove("choosedLongitude");
            editor.remove("lastAddress");
            editor.remove("lastLatitude");
            editor.remove("lastLongitude");
            editor.apply();
        }
    }

    private void makeUseOfNewLocation(Location location) {
        if (location != null) {
            Log.d("LOCATION MANAGER -- ", "Updating location ");

            SharedPreferences settings = SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat("lastLatitude", (float) location.getLatitude());
            editor.putFloat("lastLongitude", (float) location.getLongitude());
            // The address is kept only while chosen coordinates exist, so a description set for a
            // chosen point survives device fixes.
            if (!SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE).contains("choosedLatitude")) {
                editor.remove("choosedAddress");
            }
            editor.apply();

            RefreshLocationManager.getInstance().locationManagerUpdateDidChange();
        }
    }

    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Updates arrive every 30 seconds, and only after a 50 m move.
        locationRequest.setSmallestDisplacement(MIN_UPDATE_DISTANCE_METERS);
        locationRequest.setInterval(MIN_UPDATE_TIME_MILLISECONDS);
        locationRequest.setFastestInterval(MIN_UPDATE_TIME_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return locationRequest;
    }

    /**
     * connect is asynchronous, and updates are registered later in onConnected. The flag is set
     * now so repeated start calls during connection do not connect again.
     */
    private void startUpdatingLocation() {
        if (mActivityWeakReference.get() != null) {
            mGoogleApiClient.connect();
            mUpdatingLocation = true;
        }
    }

    /**
     * Does nothing unless updates were started; clearing the flag lets a later
     * startGettingLocation connect again.
     */
    public void stopUpdatingLocation() {
        if (mUpdatingLocation) {
            if (mGoogleApiClient != null) {
                // The listener is removed before disconnecting, while the client is still usable;
                // a client still connecting, or that failed to, has none to remove.
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
                }
                mGoogleApiClient.disconnect();
            }

            mUpdatingLocation = false;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // getLastLocation returns null when no fix is cached; in that case only the periodic
        // updates below supply positions.
        if (LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) != null) {
            this.makeUseOfNewLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
        }

        LocationRequest locationRequest = this.createLocationRequest();
        // Registers the same mLocationListener instance that stopUpdatingLocation removes.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationListener);
    }

    /**
     * Leaves mUpdatingLocation set, so startGettingLocation stays a no-op until
     * stopUpdatingLocation runs.
     */
    @Override
    public void onConnectionSuspended(int i) { /*Do nothing*/ }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A later start may try again.
        mUpdatingLocation = false;
    }

    /**
     * Kept in one field so that registration and removal use the same listener object.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            makeUseOfNewLocation(location);
        }
    };
}
