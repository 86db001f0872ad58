/*
 * Binds the location header, which shows the user's chosen place and lets them pick another. On
 * bind it first shows the description cached in LBLocationManager, or "..." if there is none. It
 * then reverse-geocodes the current coordinates through NearMeActivity.getCityName. When an
 * address comes back, its lines are joined with newlines, cached and displayed. Tapping the root
 * layout opens a location picker with request code 1, whose result goes to the hosting activity.
 * An alreadyClicked flag, cleared after one second, debounces that tap.
 */
package com.cydetia.sfc.Venue;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.schibstedspain.leku.LBLocationPickerActivity;
import com.cydetia.sfc.Generic.SNCellHolderWithFollow;
import com.cydetia.sfc.OnBoarding.NearMeActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.OverrideBehavior.OnGeocoderFinishedListener;
import com.cydetia.sfc.Utils.Tools.LBLocationManager;

import java.util.List;

public class VenueHeaderViewHolder extends SNCellHolderWithFollow<Venue> {
    private TextView mAddress;
    private View mRootView;
    private AppCompatActivity mActivity;
    private Boolean alreadyClicked = false;

    public VenueHeaderViewHolder(View itemView, AppCompatActivity activity) {
        super(itemView, false);
        mActivity = activity;
        initViews(itemView);
    }

    private void initViews(View itemView){
        mAddress = (TextView)itemView.findViewById(R.id.address);
        mRootView = itemView.findViewById(R.id.materialLayout);
    }

    @Override
    public void onBindViewHolder(final Context context, final Venue venue) {

        if (mAddress != null) {
            // The cached text appears at once, so the header is not blank while geocoding runs.
            if (LBLocationManager.getInstance().getChoosedLocationDescription() != null) {
                mAddress.setText(LBLocationManager.getInstance().getChoosedLocationDescription());
            } else {
                mAddress.setText("...");
            }

            // "gps" is only the provider label on this Location; the coordinates come from
            // LBLocationManager.
            Location location = new Location("gps");
            location.setLatitude(LBLocationManager.getInstance().getCurrentLocation().latitude);
            location.setLongitude(LBLocationManager.getInstance().getCurrentLocation().longitude);

            NearMeActivity.getCityName(mActivity, location, new OnGeocoderFinishedListener() {
                @Override
                public void onFinished(List<Address> results) {
                    // A null or empty result leaves the current text unchanged.
                    if (results != null && results.size() > 0) {
                        String text = "";
                        // getMaxAddressLineIndex() is the index of the last line, not the line count
                        for (int i = 0; i <= results.get(0).getMaxAddressLineIndex(); i++) {
                            text += results.get(0).getAddressLine(i);
                            if (i != results.get(0).getMaxAddressLineIndex()) {
                                text += "\n";
                            }
                        }

                        // Caching the text lets the next bind show it without waiting for the
                        // geocoder.
                        LBLocationManager.getInstance().setChoosedLocationDescription(text);
                        mAddress.setText(text);
                    }
                }
            });
        }

        if (mRootView != null) {
            mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!alreadyClicked) {
                        alreadyClicked = true;
                        Intent intent = new Intent(mActivity, LBLocationPickerActivity.class);
                        intent.putExtra("search_zone", "fr_FR");
                        // The activity's onActivityResult must match request code 1 to receive the
                        // picked location.
                        mActivity.startActivityForResult(intent, 1);

                        // Cleared after one second, so the guard only blocks rapid repeat taps.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                alreadyClicked = false;
                            }
                        }, 1000);
                    }
                }
            });
        }
    }
}
