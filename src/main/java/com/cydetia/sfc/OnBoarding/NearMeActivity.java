/*
 * Onboarding screen that finds a location for the user, then shows how many events are near it and
 * a pager of some of them. Each resume starts from the "lastAddress" entry in the "SFC"
 * preferences: if it exists, events load right away; if not, the screen offers a permission button
 * and a search button. There are two ways to get a location. One takes the device's last known
 * fix, reverse-geocodes it and saves it. The other takes a place picked in the Places autocomplete
 * overlay and saves it. Both write lastAddress, lastLatitude and lastLongitude before calling
 * loadEvent, which reads those coordinates back. loadEvent runs two queries in parallel and
 * switches the views to a result, no-result or error state. The activity is also a
 * RefreshLocationManager observer, and that manager triggers reloads through
 * refreshFromLocationManager.
 */
package com.cydetia.sfc.OnBoarding;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.Event.EventPageIndicator;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.cydetia.sfc.Utils.Cache.Typefaces;
import com.cydetia.sfc.Utils.OverrideBehavior.CustomTypefaceSpan;
import com.cydetia.sfc.Utils.OverrideBehavior.OnGeocoderFinishedListener;
import com.cydetia.sfc.Utils.RefreshLocation.RefreshLocationManager;
import com.cydetia.sfc.Utils.RefreshLocation.RefreshLocationProtocol;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the permission callback so that a grant or denial from getLocation comes back here,
 * and RefreshLocationProtocol so that RefreshLocationManager can ask for a reload.
 */
public class NearMeActivity extends LBActivity implements ActivityCompat.OnRequestPermissionsResultCallback, RefreshLocationProtocol {

    private Button mContinueButton;
    private Button mChangeAddressButton;
    private Button mGetPermissionButton;
    private Button mSearchCityButton;
    private TextView mTitleView;
    private TextView mDescriptionView;
    private TextView mBottomDescriptionView;
    private ViewPager mViewPager;
    private ProgressBar mProgressBar;
    private ViewGroup mGetPermissionLayout;
    /**
     * Kept so that setViewForResult can remove the previous listener before adding a new one;
     * otherwise each reload would stack another listener on the pager.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    /**
     * Request code used by both permission requests, the instance one in getLocation and the
     * static one in getLastKnownLocation, and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 0;
    /**
     * Matched in onActivityResult to recognise the result of the autocomplete overlay started by
     * searchCity.
     */
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * Debounce flag for the change-address button, cleared one second after a click.
     */
    private Boolean alreadyClicked = false;

    /**
     * Set when the location permission is granted, so the onResume that follows the system
     * permission dialog skips its view reset and does not hide the progress that getLocation has
     * just shown.
     */
    private boolean mFromPermissionRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_me);

        mTitleView = findViewById(R.id.title);
        mDescriptionView = findViewById(R.id.description);
        mBottomDescriptionView = findViewById(R.id.bottomDesc);
        mContinueButton = findViewById(R.id.continue_);
        mChangeAddressButton = findViewById(R.id.change);
        mGetPermissionButton = findViewById(R.id.getPermission);
        mSearchCityButton = findViewById(R.id.getCity);
        mGetPermissionLayout = findViewById(R.id.getPermissionLayout);
        mProgressBar = findViewById(R.id.progress);
        mViewPager = findViewById(R.id.view_pager);

        // The first tap opens the autocomplete overlay, and later taps are ignored for 1000 ms, so
        // a double tap cannot launch two overlays.
        View.OnClickListener addressOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alreadyClicked == false) {
                    alreadyClicked = true;
                    searchCity(null);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
            }
        };

        mChangeAddressButton.setOnClickListener(addressOnClickListener);

        // Context.getColor(int) exists only from API 23; older devices use the deprecated
        // Resources.getColor instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mProgressBar.getIndeterminateDrawable().setColorFilter(getColor(R.color.action), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.action), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        MixpanelExtension.pageOpening("Onboarding Event Around Us");

        // Starts location refresh callbacks into refreshFromLocationManager; onDestroy removes the
        // registration again.
        RefreshLocationManager.registerObserver(this, 3600, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the manager no longer calls back into a destroyed activity.
        RefreshLocationManager.unregisterObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is consumed here, so only the first resume after a permission grant is skipped.
        if (mFromPermissionRequest) {
            mFromPermissionRequest = false;
            return;
        }
        // Every other resume, including the one after returning from the autocomplete overlay,
        // first puts the screen into the loading state.
        mProgressBar.setVisibility(View.VISIBLE);
        mTitleView.setVisibility(View.INVISIBLE);
        mDescriptionView.setVisibility(View.VISIBLE);
        mDescriptionView.setText(getString(R.string.onboarding_nearme_looking_for_event));
        mBottomDescriptionView.setVisibility(View.INVISIBLE);
        mContinueButton.setVisibility(View.INVISIBLE);
        mChangeAddressButton.setVisibility(View.INVISIBLE);
        mGetPermissionLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.INVISIBLE);

        // All reads and writes of the chosen location go through this "SFC" preferences file.
        SharedPreferences sharedPref = getSharedPreferences("SFC", Context.MODE_PRIVATE);
        String lastAddress = sharedPref.getString("lastAddress", null);

        if (lastAddress != null) {
            //If the previous address is already set, we no need to query all locations.
            loadEvent();
        } else{
            //If not set, we need to show up a request.
            showGetButtons();
        }
    }

    /**
     * Initial state with no known address: hides the progress and results and shows the layout
     * that holds the permission and search-city buttons.
     */
    private void showGetButtons() {

        mProgressBar.setVisibility(View.INVISIBLE);
        mTitleView.setVisibility(View.INVISIBLE);
        mDescriptionView.setVisibility(View.VISIBLE);
        mDescriptionView.setText(R.string.onboarding_nearme_find_near_event);
        mBottomDescriptionView.setVisibility(View.INVISIBLE);
        mContinueButton.setVisibility(View.INVISIBLE);
        mChangeAddressButton.setVisibility(View.INVISIBLE);
        mViewPager.setVisibility(View.INVISIBLE);
        mGetPermissionLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only fine location is requested, so a grant gives exactly one result. A grant retries
        // getLocation. A denial, or an empty result from a cancelled dialog, falls back to picking
        // a city by hand.
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mFromPermissionRequest = true;
                getLocation(null);
            } else {
                searchCity(null);
            }
        }
    }

    /**
     * Also used as a click handler, hence the unused View. With permission, it shows progress,
     * takes the best cached fix, reverse-geocodes it and stores it. Without permission, it asks
     * for permission and leaves the rest to onRequestPermissionsResult.
     */
    public void getLocation(View v) {
        // Check if a location permission has been granted
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mProgressBar.setVisibility(View.VISIBLE);
            mGetPermissionLayout.setVisibility(View.INVISIBLE);

            // Permission was checked just above, so this call cannot open a second permission
            // request here. It can still show the location-settings dialog and return null.
            final Location location = getLastKnownLocation(this, true);
            if (location != null) {
                getCityName(this, location, new OnGeocoderFinishedListener() {
                    @Override
                    public void onFinished(List<Address> addresses) {
                        // A null list means the geocoder threw IOException; an empty list means it
                        // found no address for the point.
                        if (addresses != null && addresses.size() > 0) {
                            SharedPreferences sharedPref = getSharedPreferences("SFC", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // Stores the locality (or the unknown-address text when there is
                            // none), while a picked place stores the full address, so the button
                            // text depends on which path set it.
                            editor.putString("lastAddress", addresses.get(0).getLocality() != null ? addresses.get(0).getLocality() : getString(R.string.onboarding_nearme_unknown_address));
                            // Coordinates are stored as floats, and loadEvent reads them back with
                            // getFloat.
                            editor.putFloat("lastLatitude", (float) location.getLatitude());
                            editor.putFloat("lastLongitude", (float) location.getLongitude());
                            editor.apply();
                            loadEvent();
                        } else {
                            setViewForError();
                        }
                    }
                });
            } else {
                // Reached when both providers are off, in which case the settings dialog is
                // already shown, or when no provider has a cached fix.
                setViewForError();
            }

        } else {
            // Permission is missing and must be requested.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        }
    }

    /**
     * Returns only cached fixes and never requests a new one. Among the enabled providers it keeps
     * the fix with the smallest accuracy radius. It returns null without permission, when location
     * settings are off, or when no provider has a fix. When requestPermissions is true and
     * permission is missing, it also starts the permission request.
     */
    @Nullable
    public static Location getLastKnownLocation(final AppCompatActivity activity, boolean requestPermissions) {
        Location bestLocation = null;

        // Check if a location permission has been granted
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission is available
            LocationManager locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            // If both GPS and network are off, this shows a dialog and returns false, so
            // bestLocation stays null.
            if (checkLocationSettings(activity, locationManager)) {

                if (locationManager != null) {
                    List<String> providers = locationManager.getProviders(true);
                    if (providers != null) {
                        // Keep the most accurate last known location among the enabled providers
                        for (String provider : providers) {
                            Location location = locationManager.getLastKnownLocation(provider);
                            if (location == null) {
                                continue;
                            }
                            // Accuracy is a radius in meters, so smaller is better. For example,
                            // GPS at 12 and network at 40 keeps GPS. The strict < keeps the
                            // earlier provider on a tie.
                            if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                                bestLocation = location;
                            }
                        }
                    }
                }
            }
        } else if (requestPermissions) {
            // Permission is missing and must be requested.
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        }

        return bestLocation;
    }

    // AsyncTask encapsulating the reverse-geocoding API.  Since the geocoder API is blocking,
    // we do not want to invoke it from the UI thread.
    public static void getCityName(final Context context, final Location location, final OnGeocoderFinishedListener listener) {
        // doInBackground runs on a worker thread and onPostExecute on the UI thread, so the
        // listener may update views directly.
        new AsyncTask<Void, Integer, List<Address>>() {

            @Override
            protected List<Address> doInBackground(Void... params) {
                Geocoder geocoder = new Geocoder(context);
                List<Address> addresses = null;

                try {
                    // Call the synchronous getFromLocation() method by passing in the lat/long values.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                }

                // Stays null when IOException was thrown, and the listener receives that null.
                return addresses;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                // A null listener is allowed; the lookup then runs without anyone receiving its
                // result.
                if (listener != null) {
                    listener.onFinished(addresses);
                }
            }
        }.execute();
    }

    /**
     * Also a click handler. It opens the Places autocomplete overlay with the type filter given to
     * the builder, and the chosen place arrives in onActivityResult. If Play Services is missing
     * or needs repair, the error state is shown instead.
     */
    public void searchCity(View view) {
        try {
            AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder()
                    .setTypeFilter(2)
                    .build();
            Intent intent = new PlaceAutocomplete.IntentBuilder
                    (PlaceAutocomplete.MODE_OVERLAY).setFilter(autocompleteFilter)
                    .build(NearMeActivity.this);
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            setViewForError();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            setViewForError();
        }
    }

    /**
     * Treats location as available when either GPS or network is enabled. If both are off, it
     * shows a dialog that can open the system location settings and returns false. Any exception
     * while checking a provider leaves its flag at false.
     */
    public static boolean checkLocationSettings(final AppCompatActivity activity, LocationManager locationManager) {
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            // Assigned before the secure-settings check, so if the next line throws (for example
            // on a null settings string), this result is kept.
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // GPS also counts as enabled when the allowed-providers setting string contains the
            // GPS provider name. The non-short-circuit | evaluates both sides.
            gps_enabled = gps_enabled | (Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains(LocationManager.GPS_PROVIDER));

        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

            dialog.setMessage(activity.getResources().getString(R.string.onboarding_nearme_location_setting_disabled));
            dialog.setPositiveButton(activity.getResources().getString(R.string.common_actions_open_location_setting), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // this goes to the Location settings
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(myIntent);
                }
            });

            dialog.setNegativeButton(activity.getString(R.string.common_actions_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Marks a refresh in progress with RefreshLocationManager. It then queries with the stored
     * coordinates, which default to 0 when unset: a count at index 0 and a list of events at index
     * 1. whenAllResult keeps this order, and the handler below depends on it. When both finish, it
     * reports success or failure back to the manager and picks the view state.
     */
    private void loadEvent() {
        mDescriptionView.setText(getString(R.string.onboarding_nearme_looking_for_event));
        RefreshLocationManager.willRefresh(this);

        ArrayList<Task> tasks = new ArrayList<Task>();

        tasks.add(Event.queryNear(false, getSharedPreferences("SFC", Context.MODE_PRIVATE).getFloat("lastLatitude", 0), getSharedPreferences("SFC", Context.MODE_PRIVATE).getFloat("lastLongitude", 0), -1, 100, null).countInBackground());
        tasks.add(Event.queryNear(true, getSharedPreferences("SFC", Context.MODE_PRIVATE).getFloat("lastLatitude", 0), getSharedPreferences("SFC", Context.MODE_PRIVATE).getFloat("lastLongitude", 0), 10, 100, null).findInBackground());

        // whenAllResult needs a list of Task<Object>, so the raw tasks are copied into a typed
        // list.
        ArrayList<Task<Object>> tasks2 = new ArrayList<Task<Object>>(tasks.size());

        for (Task task : tasks) {
            tasks2.add(task);
        }

        // continueWith runs on success and on failure alike. It may run off the main thread, so
        // the view changes are posted to the UI thread.
        Task.whenAllResult(tasks2).continueWith(new Continuation<List<Object>, Object>() {
            @Override
            public Object then(@NonNull final Task<List<Object>> task) throws Exception {

                NearMeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (task != null && task.getError() == null) {
                            RefreshLocationManager.didSucceedToRefresh(NearMeActivity.this);
                            // Index 0 holds the count. A positive count shows the result pager;
                            // zero shows the no-result state.
                            if ((int) task.getResult().get(0) > 0) {
                                NearMeActivity.this.setViewForResult((Integer) task.getResult().get(0), (List<Event>) task.getResult().get(1));
                            } else {
                                NearMeActivity.this.setViewForNoResult();
                            }
                        } else {
                            // Reporting the failure lets RefreshLocationManager know that this
                            // refresh did not complete.
                            RefreshLocationManager.didFailToRefresh(NearMeActivity.this);
                            NearMeActivity.this.setViewForError();
                        }
                    }
                });

                return null;
            }
        });
    }

    /**
     * Keeps the continue and change-address buttons visible, so the user can move on or try
     * another place. The permission and search buttons are hidden because an address is known.
     */
    private void setViewForNoResult() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mTitleView.setVisibility(View.VISIBLE);
        mTitleView.setText(getString(R.string.onboarding_nearme_no_event_near_you_title));
        mDescriptionView.setVisibility(View.VISIBLE);
        mDescriptionView.setText(getString(R.string.onboarding_nearme_no_event_near_you_description));
        mBottomDescriptionView.setVisibility(View.INVISIBLE);
        mContinueButton.setVisibility(View.VISIBLE);
        setLocationTextButton(getSharedPreferences("SFC", Context.MODE_PRIVATE).getString("lastAddress", getString(R.string.onboarding_nearme_unknown_address)));
        mChangeAddressButton.setVisibility(View.VISIBLE);
        mSearchCityButton.setVisibility(View.GONE);
        mGetPermissionButton.setVisibility(View.GONE);
        mViewPager.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a new adapter on every load. The page listener resumes the map view of the selected
     * page and pauses all the others.
     */
    private void setViewForResult(int count, List<Event> events) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mTitleView.setVisibility(View.VISIBLE);
        mTitleView.setText(getString(R.string.onboarding_nearme_great_title));
        mDescriptionView.setVisibility(View.VISIBLE);
        mDescriptionView.setText(getString(R.string.onboarding_nearme_we_found_x_events, count));
        mBottomDescriptionView.setVisibility(View.VISIBLE);
        mContinueButton.setVisibility(View.VISIBLE);
        mChangeAddressButton.setVisibility(View.VISIBLE);
        setLocationTextButton(getSharedPreferences("SFC", Context.MODE_PRIVATE).getString("lastAddress", getString(R.string.onboarding_nearme_unknown_address)));

        EventPageIndicator eventPageIndicator = new EventPageIndicator(this, events, false);
        mViewPager.setAdapter(eventPageIndicator);

        if (mOnPageChangeListener != null) {
            mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
        }

        mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                for (int mapIndex = 0; mapIndex < eventPageIndicator.getCount(); mapIndex++) {
                    // Map views may not exist yet, or the array may be shorter than the page
                    // count, so each index is checked before use.
                    if (eventPageIndicator.mapViews != null && mapIndex < eventPageIndicator.mapViews.length && eventPageIndicator.mapViews[mapIndex] != null) {
                        if (mapIndex == position) {
                            eventPageIndicator.mapViews[mapIndex].onResume();
                        } else {
                            eventPageIndicator.mapViews[mapIndex].onPause();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        mViewPager.setVisibility(View.VISIBLE);
    }

    /**
     * With no stored address, it reports that the address could not be found and brings back the
     * search and permission buttons. With a stored address, it reports a technical error and keeps
     * showing that address. Continue stays available in both cases.
     */
    private void setViewForError() {

        mProgressBar.setVisibility(View.INVISIBLE);
        mTitleView.setVisibility(View.VISIBLE);
        mTitleView.setText(getString(R.string.common_error_title));
        mDescriptionView.setVisibility(View.VISIBLE);

        String lastAddress = getSharedPreferences("SFC", Context.MODE_PRIVATE).getString("lastAddress", null);

        if (lastAddress == null) {
            setLocationTextButton(getString(R.string.onboarding_nearme_unknown_address));
            mDescriptionView.setText(R.string.onboarding_nearme_fail_to_get_address);
            mSearchCityButton.setVisibility(View.VISIBLE);
            mGetPermissionButton.setVisibility(View.VISIBLE);
        } else {
            mDescriptionView.setText(getString(R.string.onboarding_nearme_technical_error_description));
            setLocationTextButton(getSharedPreferences("SFC", Context.MODE_PRIVATE).getString("lastAddress", getString(R.string.onboarding_nearme_unknown_address)));
            mSearchCityButton.setVisibility(View.GONE);
            mGetPermissionButton.setVisibility(View.GONE);
        }

        mBottomDescriptionView.setVisibility(View.INVISIBLE);
        mContinueButton.setVisibility(View.VISIBLE);
        mChangeAddressButton.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.INVISIBLE);
    }

    /**
     * The button text is "<marker> <address>". The whole string gets the bold typeface, and only
     * the address gets the action color. For example, with a 10-character marker and "Paris", the
     * typeface span covers 0–16 and the color span covers 11–16.
     */
    private void setLocationTextButton(String address) {

        String area_marker = getString(R.string.onboarding_nearme_i_am_not_there);
        // A null address falls back to the unknown-address text, so the span lengths below never
        // touch null.
        if (address == null) {
            address = getString(R.string.onboarding_nearme_unknown_address);
        }

        SpannableString spannableString = new SpannableString(area_marker + " " + address);

        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, "fonts/novaB.otf")), 0, area_marker.length() + 1 + address.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.action)), area_marker.length() + 1, area_marker.length() + 1 + address.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.action)), area_marker.length() + 1, area_marker.length() + 1 + address.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        this.mChangeAddressButton.setText(spannableString);
    }

    /**
     * On RESULT_OK, it stores the full formatted address and coordinates of the place and loads
     * events. On cancel nothing is stored, and the onResume that follows either loads events or
     * shows the buttons, depending on whether an address was already saved.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                Place place = PlacePicker.getPlace(this, data);

                SharedPreferences sharedPref = getSharedPreferences("SFC", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("lastAddress", place.getAddress().toString());
                editor.putFloat("lastLongitude", (float) place.getLatLng().longitude);
                editor.putFloat("lastLatitude", (float) place.getLatLng().latitude);
                editor.apply();
                loadEvent();
            }
        }
    }

    /**
     * Moves on to ChooseFavoritesActivity with a slide animation. This activity is not finished,
     * so Back returns to it.
     */
    public void continueClicked(View v) {
        Intent i = new Intent(this, ChooseFavoritesActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
    /**
     * Replaces the default exit animation with the screen sliding down.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    /**
     * Called by RefreshLocationManager; posts to the UI thread because loadEvent changes views.
     */
    @Override
    public void refreshFromLocationManager() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NearMeActivity.this.loadEvent();
            }
        });
    }
}
