/*
 * Adapts a list of events into ViewPager pages. Each page inflates an event card, shows a Google
 * map with the venue pin that cannot be panned or zoomed, and binds the card through
 * EventViewHolder and MatchViewHolder. In selection mode, a tap on the map, its marker or the card
 * logs an analytics event and opens EventActivity for that event's objectId. Otherwise the page
 * gets a transparent background, hides its date row and ignores taps. instantiateItem stores each
 * live page's MapView in mapViews at its position, and destroyItem forwards onDestroy and clears
 * that slot. One alreadyClicked flag is shared by every page and listener, so a single accepted
 * tap blocks all others for a second.
 */
package com.cydetia.sfc.Event;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cydetia.sfc.Match.MatchViewHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;
import com.cydetia.sfc.Utils.Tools.ScreenUtils;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

/**
 * Acts as the ViewPager adapter and, through getIconResId, also supplies the icon that a
 * viewpagerindicator icon indicator draws for each page.
 */
public class EventPageIndicator extends PagerAdapter implements IconPagerAdapter {

    /**
     * Holds one slot per event, indexed by page position. A slot is non-null only between
     * instantiateItem and destroyItem for that page, and it is public, so callers can reach each
     * live MapView.
     */
    public MapView[] mapViews;
    private AppCompatActivity mActivity;
    private List<Event> mEvents;
    /**
     * Debounce flag shared across all pages and all three tap listeners; the first accepted tap
     * sets it and a Handler clears it one second later.
     */
    private Boolean alreadyClicked = false;
    /**
     * True makes pages tappable links to EventActivity; false renders them as passive, transparent
     * cards.
     */
    private Boolean mSelection = true;

    public EventPageIndicator(AppCompatActivity activity, List<Event> events, Boolean selection) {
        mActivity = activity;
        mEvents = events;
        mSelection = selection;

        // Sized once from the list, giving one slot for each page that getCount reports.
        mapViews = new MapView[mEvents.size()];
    }

    @Override
    public int getIconResId(int index) {
        // Every page uses the same indicator icon, whatever the index.
        return R.drawable.pageindicator_group;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        final Event event = mEvents.get(position);

        final ViewGroup currentView = (ViewGroup) LayoutInflater.from(mActivity)
                .inflate(R.layout.actuality_event_view_holder, container, false);

        // Non-selection pages drop the card background and the date/hour row.
        if (!mSelection) {
            // Context.getColor exists from API 23; older versions go through Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                currentView.setBackgroundColor(mActivity.getColor(android.R.color.transparent));
            }
            else {
                currentView.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
            }

            currentView.findViewById(R.id.dateHour).setVisibility(View.GONE);
        }

        final MapView mapView = (MapView) currentView.findViewById(R.id.mapview);

        // A MapView draws nothing until its lifecycle calls are forwarded; null means there is no
        // saved state to restore.
        mapView.onCreate(null);

        // Only page 0 is resumed here, and only when there is no page 1 or page 1 has no live
        // MapView yet. Example: with three events and page 0 built first, mapViews[1] is null, so
        // page 0 is resumed; if mapViews[1] is already filled, page 0's map is left unresumed. No
        // other page's map is resumed by this adapter.
        if (position == 0 && (mapViews.length < 2 || mapViews[1] == null)) {
            mapView.onResume();
        }

        // The callback runs once the map is ready and captures this page's event and position for
        // the listeners it installs.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (mSelection) {
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng pos) {
                            // Logs the opening, starts EventActivity with the event's objectId
                            // using the slide_in_left/slide_out_left transition, then ignores taps
                            // on any page until the posted reset runs.
                            if (alreadyClicked == false) {
                                alreadyClicked = true;
                                MixpanelExtension.eventSuggestionOpening(event, mEvents.size(), position);

                                Intent intent = new Intent(mActivity, EventActivity.class);
                                intent.putExtra("objectId", event.getObjectId());
                                mActivity.startActivity(intent);
                                mActivity.overridePendingTransition(R.anim.slide_in_left,
                                        R.anim.slide_out_left);

                                // Prevent the double click
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        alreadyClicked = false;
                                    }
                                }, 1000);
                            }
                        }
                    });
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            if (alreadyClicked == false) {
                                alreadyClicked = true;
                                MixpanelExtension.eventSuggestionOpening(event, mEvents.size(), position);

                                Intent intent = new Intent(mActivity, EventActivity.class);
                                intent.putExtra("objectId", event.getObjectId());
                                mActivity.startActivity(intent);
                                mActivity.overridePendingTransition(R.anim.slide_in_left,
                                        R.anim.slide_out_left);

                                // Prevent the double click
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        alreadyClicked = false;
                                    }
                                }, 1000);
                            }

                            // Returning true consumes the marker tap, so the map neither shows an
                            // info window nor recenters on the marker.
                            return true;
                        }
                    });
                } else {
                    // Passive pages get no listeners, so taps on their map do nothing.
                    googleMap.setOnMapClickListener(null);
                    googleMap.setOnMarkerClickListener(null);
                }
                // With gestures off the map stays fixed on the pin, while taps still reach the
                // click listeners above.
                googleMap.getUiSettings().setAllGesturesEnabled(false);

                LatLng latLng = new LatLng(event.venue().location().getLatitude(), event.venue().location().getLongitude());

                // Hosted events get the private pin; all others get the public one.
                if (event.hasHost()) {
                    googleMap.addMarker(new MarkerOptions().position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_prive)));
                }
                else {
                    googleMap.addMarker(new MarkerOptions().position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_public)));
                }

                // Centres on the venue at zoom 14, then scrolls the camera vertically by the
                // offset valueToDpi returns for -25, which moves the pin off the exact centre.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                googleMap.moveCamera(CameraUpdateFactory.scrollBy(0, ScreenUtils.valueToDpi(mActivity.getResources(), -25)));
            }
        });

        // Stored under the page's position; destroyItem clears the same slot.
        mapViews[position] = mapView;

        // Fresh holders bind the card's event and match views each time a page is built; neither
        // holder is kept.
        new EventViewHolder(currentView, mActivity.getSupportFragmentManager()).onBindViewHolder(mActivity, event);
        new MatchViewHolder(currentView).onBindViewHolder(mActivity, event.match());

        if (mSelection) {
            currentView.findViewById(R.id.materialLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alreadyClicked == false) {
                        alreadyClicked = true;
                        MixpanelExtension.eventSuggestionOpening(event, mEvents.size(), position);

                        Intent intent = new Intent(mActivity, EventActivity.class);
                        intent.putExtra("objectId", event.getObjectId());
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.slide_in_left,
                                R.anim.slide_out_left);

                        // Prevent the double click
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                alreadyClicked = false;
                            }
                        }, 1000);
                    }
                }
            });
        } else {
            // Passive pages turn off click, focus and enabled state on the card, so it neither
            // reacts to nor shows pressed feedback for touches.
            currentView.findViewById(R.id.materialLayout).setClickable(false);
            currentView.findViewById(R.id.materialLayout).setFocusable(false);
            currentView.findViewById(R.id.materialLayout).setEnabled(false);
        }

        // PagerAdapter expects the page view to be added to the container here, and the view
        // itself is returned as the page key.
        container.addView(currentView);

        return currentView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the page view returned by instantiateItem, so it casts back to a View.
        View currentView = (View) object;
        MapView mapView = (MapView) currentView.findViewById(R.id.mapview);
        // Forwards destroy so the map releases its resources before the view is removed.
        mapView.onDestroy();

        mapViews[position] = null;
        container.removeView(currentView);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself as the key.
        return view == object;
    }

    @Override
    public int getCount() {
        return mEvents.size();
    }
}
