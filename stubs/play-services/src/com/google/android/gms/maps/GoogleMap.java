/* Stand-in for Google Play services (not available on these machines): only the members the app calls. */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map behind a stand-in MapView: it keeps the camera (target, zoom, scroll) and the markers, and
 * places each marker's icon on the view with a Web Mercator projection of the camera. A tap on a
 * marker reaches the marker click listener; a tap elsewhere reaches the map click listener with the
 * position under the finger.
 */
public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, ImageView> markers = new LinkedHashMap<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private float scrollX;
    private float scrollY;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        final ImageView icon = new ImageView(mapView.getContext());
        if (options.getIcon() != null) icon.setImageResource(options.getIcon().getResourceId());
        if (options.getTitle() != null) icon.setContentDescription(options.getTitle());
        final Marker[] marker = new Marker[1];
        marker[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                mapView.removeView(markers.remove(marker[0]));
            }
        });
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker[0]);
                if (!consumed && onMapClickListener != null) onMapClickListener.onMapClick(marker[0].getPosition());
            }
        });
        markers.put(marker[0], icon);
        mapView.addView(icon);
        mapView.requestLayout();
        return marker[0];
    }

    /** Takes every marker off the map. */
    public void clear() {
        for (ImageView icon : markers.values()) mapView.removeView(icon);
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
            zoom = update.zoom;
            scrollX = 0;
            scrollY = 0;
        }
        scrollX += update.scrollX;
        scrollY += update.scrollY;
        mapView.requestLayout();
    }

    /** World pixels (256 at zoom 0) of a position, in the Web Mercator projection. */
    private double[] world(LatLng latLng) {
        double size = 256 * Math.pow(2, zoom) * mapView.getResources().getDisplayMetrics().density;
        double siny = Math.sin(Math.toRadians(latLng.latitude));
        siny = Math.max(-0.9999, Math.min(0.9999, siny));
        return new double[]{size * (0.5 + latLng.longitude / 360),
                size * (0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI))};
    }

    /** Screen position of a map position: the camera target sits at the view's centre, moved by the scroll. */
    float[] toScreen(LatLng latLng) {
        double[] p = world(latLng);
        double[] c = world(target);
        return new float[]{(float) (p[0] - c[0]) + mapView.getWidth() / 2f - scrollX,
                (float) (p[1] - c[1]) + mapView.getHeight() / 2f - scrollY};
    }

    LatLng fromScreen(float x, float y) {
        double size = 256 * Math.pow(2, zoom) * mapView.getResources().getDisplayMetrics().density;
        double[] c = world(target);
        double wx = c[0] + x - mapView.getWidth() / 2f + scrollX;
        double wy = c[1] + y - mapView.getHeight() / 2f + scrollY;
        double lng = (wx / size - 0.5) * 360;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(lat, lng);
    }

    void layoutMarkers() {
        for (Map.Entry<Marker, ImageView> e : markers.entrySet()) {
            ImageView icon = e.getValue();
            float[] at = toScreen(e.getKey().getPosition());
            int w = icon.getMeasuredWidth();
            int h = icon.getMeasuredHeight();
            int left = Math.round(at[0] - w / 2f);
            int top = Math.round(at[1] - h);
            icon.layout(left, top, left + w, top + h);
        }
    }

    boolean tapAt(float x, float y) {
        if (onMapClickListener == null) return false;
        onMapClickListener.onMapClick(fromScreen(x, y));
        return true;
    }
}
