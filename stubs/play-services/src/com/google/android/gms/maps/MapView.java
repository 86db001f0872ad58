/* Stand-in for Google Play services (not available on these machines): only the members the app calls. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A plain placeholder map: a solid water-coloured area with the markers drawn where the camera puts
 * them. getMapAsync hands over the map once onCreate has run, on the main thread.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private boolean created;
    private boolean resumed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(170, 211, 223));
        setMinimumHeight((int) (100 * getResources().getDisplayMetrics().density));
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        created = false;
        resumed = false;
    }

    public boolean isResumed() {
        return resumed;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (created) callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.layoutMarkers();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) return map.tapAt(event.getX(), event.getY());
        return event.getAction() == MotionEvent.ACTION_DOWN;
    }
}
