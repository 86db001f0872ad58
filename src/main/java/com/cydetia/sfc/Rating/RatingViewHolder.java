/*
 * Binds one rating to a list row, showing the giving user's name, avatar, score and date.
 */
package com.cydetia.sfc.Rating;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.User;

import de.hdodenhof.circleimageview.CircleImageView;

public class RatingViewHolder extends SNCellHolder<Rating> {

    private TextView mUserName;
    private TextView mDate;

    private CircleImageView mUserImage;
    private RatingBar mRatingBar;

    public RatingViewHolder(View view) {
        super(view, false);
        initViews(view);
    }

    private void initViews (View view) {
        mUserName = (TextView) view.findViewById(R.id.userName);
        mUserImage = (CircleImageView) view.findViewById(R.id.userImage);
        mRatingBar = (RatingBar) view.findViewById(R.id.userRatingBar);
        mDate = (TextView) view.findViewById(R.id.date);
    }

    @Override
    public void onBindViewHolder(Context context, Rating data) {
        // Each view is null-checked because findViewById returns null when the inflated row lacks
        // that id, so rows whose layout omits some fields still bind.
        if (mUserName != null) {
            mUserName.setText(User.pseudo(data.fromUser()));
        }
        if (mUserImage != null) {
            // A missing profile picture falls back to the bundled avatar. The else branch also
            // matters because rows are recycled and would otherwise keep the previous user's
            // image.
            if (User.getProfilePicture(data.fromUser()) != null) {
                Glide.with(context).load(User.getProfilePicture(data.fromUser())).into(mUserImage);
            } else {
                mUserImage.setImageResource(R.mipmap.avatar);
            }
        }

        if (mRatingBar != null) {
            mRatingBar.setRating(data.rating());
        }
        if (mDate != null) {
            mDate.setText(data.date(context));
        }
    }
}
