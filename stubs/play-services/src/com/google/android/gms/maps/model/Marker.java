/* Stand-in for Google Play services (not available on these machines): only the members the app calls. */
package com.google.android.gms.maps.model;

/** A marker on the stand-in map; the map draws it as a view, and remove() takes it off. */
public final class Marker {
    private final MarkerOptions options;
    private final Runnable onRemove;

    public Marker(MarkerOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void remove() {
        onRemove.run();
    }
}
