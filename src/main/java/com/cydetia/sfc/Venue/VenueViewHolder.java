/*
 * Fills the venue views (name, tagline, address, picture, distance, rating, type) from a Venue and
 * wires the message and follow controls. Any view may be missing from the layout, so each bind
 * step runs only when its view was found. This lets one holder serve layouts that show different
 * fields. After User.setFavorite succeeds, the follow button is rebound with the opposite
 * listener, the options menu is invalidated and a local "_User" broadcast is sent. One
 * alreadyClicked flag, cleared one second after a tap, debounces the message, follow and unfollow
 * taps together.
 */
package com.cydetia.sfc.Venue;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cydetia.sfc.Generic.SNCellHolderWithFollow;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.CustomView.LBImageView;

public class VenueViewHolder extends SNCellHolderWithFollow<Venue> {

    private TextView mVenueName;
    private TextView mVenueDescription;
    private TextView mAddress;
    private LBImageView mBackgroundImage;
    private TextView mDistance;
    private RatingBar mRatingBar;
    private TextView mRatingCounts;
    private View mUserView;
    private ImageView mFavorite;
    private TextView mType;
    private ImageView mMessage;
    private TextView mFollow;
    /**
     * Shared by the message, follow and unfollow listeners, so a tap on any of them blocks all
     * three for one second.
     */
    private Boolean alreadyClicked = false;
    private AppCompatActivity mActivity;

    public VenueViewHolder(View itemView, AppCompatActivity activity) {
        super(itemView, false);
        mActivity = activity;
        initViews(itemView);
    }

    private void initViews(View itemView){
        mVenueName = (TextView)itemView.findViewById(R.id.venueName);
        mVenueDescription = (TextView)itemView.findViewById(R.id.description);
        mAddress = (TextView)itemView.findViewById(R.id.address);
        mBackgroundImage = (LBImageView)itemView.findViewById(R.id.backgroundImage);
        mDistance = (TextView)itemView.findViewById(R.id.distance);
        mRatingBar = (RatingBar)itemView.findViewById(R.id.venueRatingBar);
        mRatingCounts = (TextView)itemView.findViewById(R.id.venueRatingCount);
        mUserView = itemView.findViewById(R.id.userView);
        mFavorite = (ImageView)itemView.findViewById(R.id.favorite);
        mType = (TextView)itemView.findViewById(R.id.venueType);
        mMessage = (ImageView)itemView.findViewById(R.id.otherMessage);
        mFollow = (TextView)itemView.findViewById(R.id.follow);
    }

    @Override
    public void onBindViewHolder(final Context context, final Venue venue) {

        if (mVenueName != null) {
            mVenueName.setText(venue.name());
        }

        if (mVenueDescription != null) {
            mVenueDescription.setText(venue.tagLine());
            // The text is set first, then the view is hidden when the tagline is null or empty, so
            // an empty line takes no space.
            if (venue.tagLine() != null && !venue.tagLine().isEmpty()) {
                mVenueDescription.setVisibility(View.VISIBLE);
            } else {
                mVenueDescription.setVisibility(View.GONE);
            }
        }

        if (mAddress != null) {
            mAddress.setText(venue.address());
        }

        if (mBackgroundImage != null) {
            mBackgroundImage.setAlpha(1f);
            // A null picture clears the bitmap instead, so an image from an earlier bind does not
            // remain.
            if (venue.mainPicture(mBackgroundImage) != null) {
                // A width of 0 means the view is not yet measured. Loading is then deferred to the
                // imageMeasured callback, which asks mainPicture again with the measured view.
                if (mBackgroundImage.getMeasuredWidth() == 0) {
                    mBackgroundImage.imageMeasured = new LBImageView.ImageMeasured() {
                        @Override
                        public void imageMeasured() {
                            Glide.with(context)
                                    .load(venue.mainPicture(mBackgroundImage).getUrl())
                                    .into(mBackgroundImage);
                        }
                    };
                } else {
                    Glide.with(context)
                            .load(venue.mainPicture(mBackgroundImage).getUrl())
                            .into(mBackgroundImage);
                }
            } else {
                mBackgroundImage.setImageBitmap(null);
            }
        }

        if (mDistance != null) {
            // User.distance formats the distance to the venue's position.
            mDistance.setText(User.distance(context, venue.position()));
        }

        if (mRatingBar != null) {
            // avgRating is cast to float because RatingBar takes a float.
            mRatingBar.setRating((float)venue.avgRating());
        }

        if (mRatingCounts != null) {
            // Example: a count of 0 hides the label, and a count of 3 shows the formatted ratings
            // string with 3.
            if (venue.ratingCount() == 0) {
                mRatingCounts.setVisibility(View.GONE);
            } else {
                mRatingCounts.setVisibility(View.VISIBLE);
                mRatingCounts.setText(context.getString(R.string.user_profil_ratings_count, venue.ratingCount()));
            }
        }

        if (mUserView != null) {
            // This holder never shows the user row or the favorite icon.
            mUserView.setVisibility(View.GONE);
        }

        if (mFavorite != null) {
            mFavorite.setVisibility(View.GONE);
        }

        if (mType != null) {
            mType.setText(venue.typeName());
        }

        if (mMessage != null) {
            mMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!alreadyClicked) {
                        alreadyClicked = true;
                        // Sending the message is left to Venue, which receives the activity as
                        // well as the context.
                        venue.sendMessageToVenueOwner(context, mActivity);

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

        // The initial follow state comes from the current user's favorites and picks the matching
        // listener.
        if (User.isFavorite(ParseUser.getCurrentUser(), venue)) {
            bindFollowButton(context, true, unfollowOnClickListener(context, venue));
        } else {
            bindFollowButton(context, false, followOnClickListener(context, venue));
        }
    }


    /**
     * A tap shows a non-cancelable progress dialog and marks the venue as a favorite. On success
     * the button is rebound with the unfollow listener, so the next tap reverses it. On failure an
     * error is shown and this listener stays in place.
     */
    private View.OnClickListener followOnClickListener(final Context context, final Venue venue) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!alreadyClicked) {
                    alreadyClicked = true;

                    final ProgressDialog pd = ProgressDialog.show(context, null, context.getString(R.string.common_loading), true, false);

                    User.setFavorite(ParseUser.getCurrentUser(), venue, true, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            pd.dismiss();

                            if (e == null) {
                                // Makes the activity rebuild its options menu so it reflects the
                                // new favorite state.
                                mActivity.invalidateOptionsMenu();

                                bindFollowButton(context, true, unfollowOnClickListener(context, venue));

                                // A local broadcast with action "_User" notifies receivers in this
                                // app that the user's data changed.
                                Intent intent = new Intent("_User");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                SFC.showError(context, context.getString(R.string.common_error_message));
                            }
                        }
                    });

                    // The flag clears after 1000 ms even if the save is still running. Until the
                    // save callback dismisses it, the modal progress dialog still blocks taps
                    // underneath.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
            }
        };
    }
    /**
     * Mirror of followOnClickListener: it removes the favorite and, on success, rebinds the button
     * with the follow listener.
     */
    private View.OnClickListener unfollowOnClickListener(final Context context, final Venue venue) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!alreadyClicked) {
                    alreadyClicked = true;

                    final ProgressDialog pd = ProgressDialog.show(context, null, context.getString(R.string.common_loading), true, false);

                    User.setFavorite(ParseUser.getCurrentUser(), venue, false, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            pd.dismiss();

                            if (e == null) {
                                mActivity.invalidateOptionsMenu();

                                bindFollowButton(context, false, followOnClickListener(context, venue));

                                Intent intent = new Intent("_User");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                SFC.showError(context, context.getString(R.string.common_error_message));
                            }
                        }
                    });

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
            }
        };
    }
}
