/*
 * Robolectric shadow for Geocoder that answers every reverse-geocoding lookup with one address
 * named after the place a test set with setPlace, or with no address while none is set. Because
 * the place is static, a test must call setPlace before the app geocodes, and every shadowed
 * Geocoder sees the same value. isPresent reports a geocoder as available.
 */
package com.cydetia.sfc;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The device's geocoder, which Robolectric does not have: it names every position after the place set here. */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    /**
     * Static, so a single value is shared by all shadowed Geocoder instances; null means no place
     * has been set.
     */
    private static String place;

    public static void setPlace(String name) {
        place = name;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // With no place set, the lookup finds nothing, so the app sees an empty result rather than
        // an address.
        if (place == null) return new ArrayList<>();
        Address address = new Address(Locale.getDefault());
        address.setLocality(place);
        address.setAddressLine(0, place);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return Collections.singletonList(address);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }
}
