/* Stand-in for Google Play services (not available on these machines): only the members the app calls. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
