/*
 * Shows a map centred on the last stored user position, then asks for location permission and
 * waits for one location fix to re-centre it. onCreateView finds the views, installs a one-shot
 * layout listener that draws the overlay circle and reveals the map, hooks map touches to the
 * overlay, and then calls initMap and getLocation in that order. The location listener writes the
 * fix into the "SFC" shared preferences under lastLatitude and lastLongitude, and initMap reads
 * those keys back, so the map jumps to the new fix when it arrives. mLoading is shared between the
 * touch listener and the animation end actions, and decides which animation a touch may start.
 */
package com.cydetia.sfc.Venue;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.OverrideBehavior.WorkaroundMapFragment;
import com.cydetia.sfc.Utils.Tools.LBImageUtils;

import java.util.ArrayList;

public class MapVenueFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback,
        HomeActivity.DrawerTitle{

    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    private final static int REQUEST_LOCATION = 0;

    private View mLayout;
    private ViewPager mViewPager;
    private WorkaroundMapFragment mMapFragment;
    private ProgressBar mProgressBar;
    /**
     * Starts true so the overlay covers the map, and touches are ignored, until the first
     * setLoadedState end action sets it false.
     */
    private Boolean mLoading = true;
    private ImageView mBlurredCircle;
    private ArrayList<Marker> mMarkers;
    /** Removed at destroy when no fix came before the screen was left. */
    private LocationListener mLocationListener;

    /**
     * Overriding this changes the inflated layout, which must still contain the view_pager, map,
     * progress and blurred_circle ids looked up in onCreateView.
     */
    protected int getLayout() {
        return R.layout.fragment_map_venues;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mLayout = inflater.inflate(getLayout(), container, false);

        mViewPager = (ViewPager) mLayout.findViewById(R.id.view_pager);
        // The map sits inside this fragment's layout, so it is found through the child fragment
        // manager; setListener and initMap below need it to be non-null.
        mMapFragment = (WorkaroundMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mProgressBar = (ProgressBar) mLayout.findViewById(R.id.progress);
        mBlurredCircle = (ImageView) mLayout.findViewById(R.id.blurred_circle);

        // The circle bitmap needs the view's measured size, so it is built on the first layout
        // pass; the listener removes itself first so this runs only once.
        mBlurredCircle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBlurredCircle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBlurredCircle.setImageBitmap(LBImageUtils.createCircleInImageView(mBlurredCircle));
                // First reveal of the map: the circle grows out of view and mLoading is cleared
                // when that animation ends.
                setLoadedState();
            }
        });

        // Context.getColor exists only from API 23, so older devices take the colour through
        // Resources.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mProgressBar.getIndeterminateDrawable().setColorFilter(
                    getActivity().getColor(R.color.action),
                    PorterDuff.Mode.SRC_IN);
        } else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(
                    getActivity().getResources().getColor(R.color.action),
                    PorterDuff.Mode.SRC_IN);
        }

        // Pressing the idle map shows the overlay and releasing hides it. A press while mLoading is
        // true is ignored.
        mMapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch(Boolean touching) {
                if(touching && !mLoading) {
                    setLoadingState();
                } else if(!touching && mLoading) {
                    setLoadedState();
                }
            }
        });

        // initMap centres on the stored or default position at once; getLocation may call initMap
        // again later with a fresh fix.
        initMap();
        getLocation();

        return mLayout;
    }

    /**
     * mLoading is set immediately, so onTouch ignores every later press until a setLoadedState end
     * action clears it.
     */
    private void setLoadingState() {
        mLoading = true;

        mProgressBar.setVisibility(View.VISIBLE);
        mBlurredCircle.setVisibility(View.VISIBLE);
        // Pivots at the centre so the circle scales around its middle; the integer division rounds
        // odd sizes down, for example 101 gives 50.
        mBlurredCircle.setPivotX(mBlurredCircle.getMeasuredWidth() / 2);
        mBlurredCircle.setPivotY(mBlurredCircle.getMeasuredHeight() / 2);
        // Scaling back to 1 shrinks the circle from the 5x reached in setLoadedState so it covers
        // the map again.
        mBlurredCircle.animate()
                .setDuration(200)
                .scaleX(1)
                .scaleY(1)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
    }

    /**
     * Scales the circle up to 5x over 200 ms and only then hides it and the progress bar. Presses
     * stay ignored until that end action clears mLoading.
     */
    private void setLoadedState() {
        mBlurredCircle.setPivotX(mBlurredCircle.getMeasuredWidth() / 2);
        mBlurredCircle.setPivotY(mBlurredCircle.getMeasuredHeight() / 2);
        mBlurredCircle.animate()
                .setDuration(200)
                .scaleX(5)
                .scaleY(5)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mBlurredCircle.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.GONE);
                        mLoading = false;
                    }
                });
    }

    private void initMap() {
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // Reads the same "SFC" preferences the location listener writes; the hard-coded
                // defaults apply until a first fix has been stored.
                SharedPreferences sharedPref = getActivity().getSharedPreferences("SFC", Context.MODE_PRIVATE);
                // Jumps straight to zoom 13 without animating.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(sharedPref.getFloat("lastLatitude",
                                48.8567f), sharedPref.getFloat("lastLongitude",
                                2.3508f)),  13));
            }
        });
    }

    private void removeAllMarkers() {
        for(Marker marker : mMarkers) {
            marker.remove();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            // Request for location permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocation();
            }
        }
    }

    private void getLocation() {
        // Fine or coarse permission is enough to go on; the request is made only when both are
        // missing.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing. Asked by the fragment, so the answer
            // reaches its onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        } else {
            final LocationManager mgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(true);
            criteria.setBearingRequired(true);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // With enabledOnly set to true this gives null when no enabled provider fits, and then
            // no updates are requested.
            String bestProvider = mgr.getBestProvider(criteria, true);
            if (bestProvider != null) {
                // Updates every 1000 ms with no minimum distance; the listener is kept in the
                // field so onDestroy can remove it.
                mgr.requestLocationUpdates(bestProvider, 1000, 0, mLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // getActivity() is null once the fragment is detached; then nothing is
                        // stored and the listener just removes itself.
                        if (location != null && getActivity() != null) {
                            SharedPreferences sharedPref = getActivity().getSharedPreferences("SFC", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putFloat("lastLatitude", (float) location.getLatitude());
                            editor.putFloat("lastLongitude", (float) location.getLongitude());
                            editor.apply();
                            // Asks for the map again so onMapReady re-centres on the coordinates
                            // just stored.
                            initMap();
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // Without location permission the updates cannot be removed.
                                return;
                            }
                        }
                        // Removing the listener after the first callback makes this a one-shot
                        // fix; a null location or a detached fragment also ends here.
                        mgr.removeUpdates(this);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field keeps its value after the one-shot removal, so this also runs when the
        // listener has already removed itself.
        if (mLocationListener != null && getActivity() != null) {
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
    }

    @Override
    public String getTitle() {
        // Uses the application context, so no attached activity is needed to build the title.
        return SFC.getAppContext().getString(R.string.common_titles_around);
    }
}
