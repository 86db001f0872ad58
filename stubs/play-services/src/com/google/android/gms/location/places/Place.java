/* Stand-in for Google Play services (not available on these machines): only the members the app calls. */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** A place the user typed in the stand-in picker. */
public final class Place {
    private final CharSequence name;
    private final CharSequence address;
    private final LatLng latLng;

    public Place(CharSequence name, CharSequence address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
