/*
 * Runs the places autocomplete overlay as soon as the activity is created, then ends with that
 * overlay's result turned into plain extras. A caller starts it for a result and reads the
 * latitude, longitude and address extras on RESULT_OK. It gets RESULT_CANCELED when the overlay
 * can't start or returns no place.
 */
package com.schibstedspain.leku;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;

/**
 * The app's location picker: it hands on to the places picker and returns the chosen place as
 * the double extras "latitude" and "longitude" (and its "address"); cancelling returns nothing.
 */
public class LBLocationPickerActivity extends AppCompatActivity {

    private static final int PLACE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launches only on the first creation. When the activity is rebuilt, the overlay it
        // launched is still pending and its result arrives in onActivityResult, so launching again
        // would open a second overlay.
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(this), PLACE_REQUEST);
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                // Without Play services nothing can be picked, so the caller gets a cancel at once
                // instead of an empty screen.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for another request neither sets a result nor finishes the activity.
        if (requestCode != PLACE_REQUEST) return;
        // A non-OK result is treated like a null place, so both end in RESULT_CANCELED.
        Place place = resultCode == RESULT_OK ? PlaceAutocomplete.getPlace(this, data) : null;
        if (place == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra("latitude", place.getLatLng().latitude);
            result.putExtra("longitude", place.getLatLng().longitude);
            // The address extra is null when the place has none, while latitude and longitude are
            // always put.
            result.putExtra("address", place.getAddress() == null ? null : place.getAddress().toString());
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
