/*
 * Binds an Event into a card with two looks: a hosted event shows the host's name, tagline, photo
 * and address, while a venue event shows the venue photo, address lines and rating. Shared parts
 * follow for both: the event tagline row, distance, venue name, an optional map pin and an
 * application-status badge. Each step runs only when its view was found in the inflated layout.
 * The fragment-manager constructor also finds a map fragment and keeps the scroll view from
 * intercepting touches on it; binding then clears that map and places this event's pin.
 */
package com.cydetia.sfc.Event;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.OnBoarding.NearMeActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.CustomView.LBImageView;
import com.cydetia.sfc.Utils.OverrideBehavior.NonFocusingScrollView;
import com.cydetia.sfc.Utils.OverrideBehavior.WorkaroundMapFragment;
import com.cydetia.sfc.Utils.Tools.ScreenUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class EventViewHolder extends SNCellHolder<Event> {

    private View mUserView;
    private TextView mUserName;
    private TextView mUserTagline;
    private TextView mUserDesc;
    private CircleImageView mUserImage;

    private View mVenueView;
    private TextView mAddress;
    private TextView mLocalityAddress;
    private TextView mStreetAddress;

    private View mPhotoShading;
    private LBImageView mBackgroundImage;
    private TextView mVenueName;
    private TextView mDistance;
    private TextView mHostDistance;
    private RatingBar mRatingBar;

    private View mTagLineLayout;

    /**
     * Set only by the two-argument constructor and null otherwise, in which case onBindViewHolder
     * skips the map step.
     */
    private WorkaroundMapFragment mMapFragment;
    private NonFocusingScrollView mScrollView;
    private View mApplication;
    private ImageView mApplicationIcon;
    private TextView mApplicationText;

    public EventViewHolder(View itemView) {
        super(itemView, false);

        initViews(itemView);
    }

    public EventViewHolder(View itemView, FragmentManager fragmentManager) {
        super(itemView, false);

        initViews(itemView);

        // The map fragment is looked up by id in the given manager rather than inside itemView, so
        // it is found only when the hosting screen contains it.
        mMapFragment = (WorkaroundMapFragment) fragmentManager.findFragmentById(R.id.map);
        mScrollView = (NonFocusingScrollView) itemView.findViewById(R.id.scrollView);

        if (mMapFragment != null && mScrollView != null) {
            // On any touch of the map the scroll view is told not to intercept, so it does not
            // take over the touch sequence; true is passed whatever touching holds.
            mMapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
                @Override
                public void onTouch(Boolean touching) {
                    mScrollView.requestDisallowInterceptTouchEvent(true);
                }
            });
        }
    }

    private void initViews(View itemView) {
        mVenueView = itemView.findViewById(R.id.venueView);

        mUserView = itemView.findViewById(R.id.userView);
        mUserName = (TextView) itemView.findViewById(R.id.userName);
        mUserTagline = (TextView) itemView.findViewById(R.id.userTagline);
        mUserDesc = (TextView) itemView.findViewById(R.id.userDesc);
        mUserImage = (CircleImageView) itemView.findViewById(R.id.userImage);

        mPhotoShading = itemView.findViewById(R.id.photoShading);
        mVenueName = (TextView) itemView.findViewById(R.id.venueName);
        mAddress = (TextView) itemView.findViewById(R.id.address);
        mLocalityAddress = (TextView) itemView.findViewById(R.id.localityAddress);
        mStreetAddress = (TextView) itemView.findViewById(R.id.streetAddress);
        mBackgroundImage = (LBImageView) itemView.findViewById(R.id.backgroundImage);
        mDistance = (TextView) itemView.findViewById(R.id.distance);
        mHostDistance = (TextView) itemView.findViewById(R.id.host_distance);
        mRatingBar = (RatingBar) itemView.findViewById(R.id.venueRatingBar);

        mApplication = itemView.findViewById(R.id.application);
        mApplicationText = (TextView) itemView.findViewById(R.id.applicationText);
        mApplicationIcon = (ImageView) itemView.findViewById(R.id.applicationIcon);

        mTagLineLayout = itemView.findViewById(R.id.tagLineLayout);
    }

    @Override
    public void onBindViewHolder(final Context context, final Event event) {
        // Hosted events hide the photo shading and venue block and show the host block; the else
        // branch reverses all three.
        if (event.hasHost()) {
            if (mPhotoShading != null) {
                mPhotoShading.setVisibility(View.GONE);
            }

            if (mVenueView != null) {
                mVenueView.setVisibility(View.GONE);
            }

            if (mUserView != null) {
                mUserView.setVisibility(View.VISIBLE);
            }

            if (mUserName != null) {
                mUserName.setText(User.pseudo(event.host()));
            }

            if (mUserTagline != null) {
                mUserTagline.setText(User.tagline(event.host()));
            }

            // Clearing the measure hook, the Glide request and the bitmap keeps a venue photo from
            // an earlier bind of this view off a hosted event.
            if (mBackgroundImage != null) {
                mBackgroundImage.imageMeasured = null;
                Glide.clear(mBackgroundImage);
                mBackgroundImage.setImageBitmap(null);
            }

            if (mUserImage != null) {
                if (User.getProfilePicture(event.host()) != null) {
                    Glide.with(context)
                            .load(User.getProfilePicture(event.host()))
                            .into(mUserImage);
                }
                else {
                    Glide.clear(mUserImage);
                    mUserImage.setImageResource(R.mipmap.avatar);
                }
            }

            if (mAddress != null) {
                // Only registered users see the full address; everyone else gets the venue's
                // public address.
                if (event.amIRegistered()) {
                    mAddress.setText(event.venue().address());
                }
                else {
                    mAddress.setText(event.venue().publicAddress());
                }
            }

            if (mHostDistance != null) {
                // Hosted layouts show the distance in their own field; mDistance below receives
                // the same value for every event.
                mHostDistance.setText(User.distance(context, event.venue().position()));
            }
        }
        else {
            if (mUserView != null) {
                mUserView.setVisibility(View.GONE);
            }

            if (mPhotoShading != null) {
                mPhotoShading.setVisibility(View.VISIBLE);
            }

            if (mVenueView != null) {
                mVenueView.setVisibility(View.VISIBLE);
            }

            if (mAddress != null) {
                mAddress.setText(event.venue().address());
            }

            if (mLocalityAddress != null) {
                // Each address line joins two venue parts with a single space, such as postal code
                // followed by locality.
                mLocalityAddress.setText(event.venue().postalCodeAddress() + " " + event.venue().localityAddress());
            }

            if (mStreetAddress != null) {
                mStreetAddress.setText(event.venue().streetNumberAddress() + " " + event.venue().streetAddress());
            }

            if (mBackgroundImage != null) {
                // Alpha is reset to 1 on every venue-event bind.
                mBackgroundImage.setAlpha(1f);
                if (event.venue().mainPicture(mBackgroundImage) != null) {
                    // A width of 0 means the view is not measured yet, so the load is handed to
                    // the imageMeasured hook instead of starting now; a measured view loads at
                    // once.
                    if (mBackgroundImage.getMeasuredWidth() == 0) {
                        mBackgroundImage.imageMeasured = new LBImageView.ImageMeasured() {
                            @Override
                            public void imageMeasured() {
                                Glide.with(context)
                                        .load(event.venue().mainPicture(mBackgroundImage).getUrl())
                                        .into(mBackgroundImage);
                            }
                        };
                    }
                    else {
                        Glide.with(context)
                                .load(event.venue().mainPicture(mBackgroundImage).getUrl())
                                .into(mBackgroundImage);
                    }
                }
                else {
                    // With no main picture, the hook is cleared so a deferred load from an earlier
                    // bind cannot fire, and the old image is removed.
                    mBackgroundImage.imageMeasured = null;
                    Glide.clear(mBackgroundImage);
                    mBackgroundImage.setImageBitmap(null);
                }
            }

            if (mRatingBar != null) {
                // avgRating is narrowed to float for the RatingBar.
                mRatingBar.setRating((float) event.venue().avgRating());
            }
        }

        // The tagline row appears only when both views exist and the tagline is non-null and
        // non-empty; otherwise it is hidden whenever the layout has the row.
        if (mTagLineLayout != null && mUserDesc != null && event.tagline() != null && event.tagline().length() > 0) {
            mUserDesc.setText(event.tagline());
            mTagLineLayout.setVisibility(View.VISIBLE);
        }
        else if (mTagLineLayout != null) {
            mTagLineLayout.setVisibility(View.GONE);
        }

        if (mDistance != null) {
            mDistance.setText(User.distance(context, event.venue().position()));
        }

        if (mVenueName != null) {
            // Inside NearMeActivity the title shows an address (the public one for hosted events)
            // instead of the venue name.
            if (context instanceof NearMeActivity) {
                if (event.hasHost()) {
                    mVenueName.setText(event.venue().publicAddress());
                }
                else {
                    mVenueName.setText(event.venue().address());
                }
            }
            else {
                mVenueName.setText(event.venue().name());
            }
        }

        // Because && binds tighter than ||, the map is set up when a hosted event has a geoLoc or
        // when the venue has a location. Example: a hosted event with a null geoLoc but a venue
        // location still gets a pin, placed at the venue location.
        if (mMapFragment != null && (event.hasHost() && event.geoLoc() != null || event.venue().location() != null)) {
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    LatLng latLng;
                    // The same test picks the point: the host's geoLoc first, the venue location
                    // otherwise.
                    if (event.hasHost() && event.geoLoc() != null) {
                        latLng = new LatLng(event.geoLoc().getLatitude(), event.geoLoc().getLongitude());
                    }
                    else {
                        latLng = new LatLng(event.venue().location().getLatitude(), event.venue().location().getLongitude());
                    }

                    // The shared map keeps only this event's pin.
                    googleMap.clear();
                    if (event.hasHost()) {
                        // The marker title is the host's pseudo for hosted events and the venue
                        // name otherwise.
                        googleMap.addMarker(new MarkerOptions().position(latLng)
                                .title(User.pseudo(event.host()))
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_prive)));
                    }
                    else {
                        googleMap.addMarker(new MarkerOptions().position(latLng)
                                .title(event.venue().name())
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_public)));
                    }

                    // Zooms to 14 on the pin and scrolls by the offset valueToDpi returns for -25,
                    // then turns off zoom controls, toolbar and gestures so the map stays a fixed
                    // preview.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                    googleMap.moveCamera(CameraUpdateFactory.scrollBy(0, ScreenUtils.valueToDpi(context.getResources(), -25)));
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                }
            });
        }

        if (mApplication != null) {
            // The badge shows only for users not registered who have applied. An ignored
            // application gets the refused text and icon, any other the in-progress ones;
            // registered users never see the badge.
            if (event.amIRegistered() == false && (event.haveIApplied() || event.haveIAppliedAndBeenIgnored())) {
                mApplication.setVisibility(View.VISIBLE);

                if (event.haveIAppliedAndBeenIgnored()) {
                    mApplicationText.setText(R.string.invitation_status_application_refused);
                    mApplicationIcon.setImageResource(R.mipmap.refused);
                }
                else {
                    mApplicationText.setText(R.string.invitation_status_application_in_progress);
                    mApplicationIcon.setImageResource(R.mipmap.waiting);
                }
            }
            else {
                mApplication.setVisibility(View.GONE);
            }
        }
    }
}
