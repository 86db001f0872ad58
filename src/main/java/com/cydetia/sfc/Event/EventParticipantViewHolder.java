/*
 * Binds a ParseUser into a participant row: the User helpers supply the pseudo and tagline, and
 * Glide loads the profile picture, or the default avatar shows when the user has none.
 */
package com.cydetia.sfc.Event;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.User;

import de.hdodenhof.circleimageview.CircleImageView;

public class EventParticipantViewHolder extends SNCellHolder<ParseUser> {

    private TextView mUserName;
    private TextView mUserTagline;

    private CircleImageView mUserImage;

    public EventParticipantViewHolder(View itemView) {
        super(itemView, false);

        initViews(itemView);
    }

    private void initViews(View itemView) {
        mUserName = (TextView) itemView.findViewById(R.id.userName);
        mUserTagline = (TextView) itemView.findViewById(R.id.userTagline);

        mUserImage = (CircleImageView) itemView.findViewById(R.id.userImage);
    }

    @Override
    public void onBindViewHolder(final Context context, ParseUser user) {
        // Each view is null-checked, so a layout lacking one of them still binds the rest.
        if (mUserName != null) {
            mUserName.setText(User.pseudo(user));
        }

        if (mUserTagline != null) {
            mUserTagline.setText(User.tagline(user));
        }

        if (mUserImage != null) {
            if (User.getProfilePicture(user) != null) {
                Glide.with(context)
                        .load(User.getProfilePicture(user))
                        .into(mUserImage);
            }
            else {
                // Clearing first cancels any Glide load still pending from an earlier bind of this
                // view, so it cannot replace the avatar set next.
                Glide.clear(mUserImage);
                mUserImage.setImageResource(R.mipmap.avatar);
            }
        }
    }
}
