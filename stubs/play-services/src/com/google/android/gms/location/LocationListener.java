/* Stand-in for Google Play services (not available on these machines): only the members the app calls. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
