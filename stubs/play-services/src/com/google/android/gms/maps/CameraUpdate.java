/* Stand-in for Google Play services (not available on these machines): only the members the app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: to a target and zoom, or a scroll by a number of pixels. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final float scrollX;
    final float scrollY;

    CameraUpdate(LatLng target, float zoom, float scrollX, float scrollY) {
        this.target = target;
        this.zoom = zoom;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }
}
