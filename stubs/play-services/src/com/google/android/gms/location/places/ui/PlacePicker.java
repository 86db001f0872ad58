/* Stand-in for Google Play services (not available on these machines): only the members the app calls. */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlacePicker {
    private PlacePicker() {
    }

    /** Reads the place out of the stand-in picker's result; null when there is none. */
    public static Place getPlace(Context context, Intent data) {
        if (data == null || !data.hasExtra(PlacePickerActivity.EXTRA_LATITUDE)) return null;
        return new Place(data.getStringExtra(PlacePickerActivity.EXTRA_NAME), data.getStringExtra(PlacePickerActivity.EXTRA_ADDRESS),
                new LatLng(data.getDoubleExtra(PlacePickerActivity.EXTRA_LATITUDE, 0), data.getDoubleExtra(PlacePickerActivity.EXTRA_LONGITUDE, 0)));
    }

    public static class IntentBuilder {
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, PlacePickerActivity.class);
        }
    }
}
