/*
 * Callback that receives the list of addresses a geocoding lookup produced.
 */
package com.cydetia.sfc.Utils.OverrideBehavior;

import android.location.Address;

import java.util.List;

public interface OnGeocoderFinishedListener {
    void onFinished(List<Address> results);
}
