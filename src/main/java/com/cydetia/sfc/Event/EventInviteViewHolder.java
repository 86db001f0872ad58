/*
 * Binds one event invite to a list row showing the invited user and the invite's state. The name,
 * tagline and picture come from the invite pointer through the User helpers. The status icon and
 * the status text with its color are chosen from the same status code in parallel branches. Every
 * view is null-checked, so a layout lacking some of them still binds.
 */
package com.cydetia.sfc.Event;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.User;

import de.hdodenhof.circleimageview.CircleImageView;

public class EventInviteViewHolder extends SNCellHolder<EventInvite> {
    private TextView mUserName;
    private TextView mUserTagline;
    private CircleImageView mUserImage;
    private ImageView mStatusImage;
    private TextView mStatusText;

    public EventInviteViewHolder(View itemView) {
        super(itemView, false);

        this.initViews(itemView);
    }

    private void initViews(View itemView) {
        this.mUserName = (TextView) itemView.findViewById(R.id.userName);
        this.mUserTagline = (TextView) itemView.findViewById(R.id.userTagline);
        this.mUserImage = (CircleImageView) itemView.findViewById(R.id.userImage);
        this.mStatusImage = (ImageView) itemView.findViewById(R.id.statusImage);
        this.mStatusText = (TextView) itemView.findViewById(R.id.statusText);
    }

    @Override
    public void onBindViewHolder(Context context, EventInvite eventInvite) {
        if (this.mUserName != null) {
            this.mUserName.setText(User.pseudo(eventInvite.invite()));
        }

        if (this.mUserTagline != null) {
            this.mUserTagline.setText(User.tagline(eventInvite.invite()));
        }

        if (this.mUserImage != null) {
            // getProfilePicture is called twice, once to test for a picture and once to load it;
            // without one the placeholder avatar is set directly.
            if (User.getProfilePicture(eventInvite.invite()) != null) {
                Glide.with(context).load(User.getProfilePicture(eventInvite.invite())).into(this.mUserImage);
            } else {
                this.mUserImage.setImageResource(R.mipmap.avatar);
            }
        }

        if (this.mStatusImage != null) {
            // Codes other than 0 and 1 fall to the last branch, so status 2, or any unexpected
            // value, shows the refused icon.
            if (eventInvite.isWaiting()) {
                this.mStatusImage.setImageResource(R.mipmap.waiting);
            } else if (eventInvite.isApproved()) {
                this.mStatusImage.setImageResource(R.mipmap.accepted);
            } else {
                this.mStatusImage.setImageResource(R.mipmap.refused);
            }
        }

        if (this.mStatusText != null) {
            if (eventInvite.isWaiting()) {
                this.mStatusText.setText(R.string.invitation_status_waiting);
                // Context.getColor needs API 23 (M); earlier versions go through
                // Resources.getColor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.mStatusText.setTextColor(context.getColor(R.color.waiting));
                } else {
                    this.mStatusText.setTextColor(context.getResources().getColor(R.color.waiting));
                }
            } else if (eventInvite.isApproved()) {
                this.mStatusText.setText(R.string.invitation_status_accepted);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.mStatusText.setTextColor(context.getColor(R.color.accepted));
                } else {
                    this.mStatusText.setTextColor(context.getResources().getColor(R.color.accepted));
                }
            } else {
                // The refused text and color match the icon branch above, so both views agree for
                // any status code.
                this.mStatusText.setText(R.string.invitation_status_refused);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.mStatusText.setTextColor(context.getColor(R.color.refused));
                } else {
                    this.mStatusText.setTextColor(context.getResources().getColor(R.color.refused));
                }
            }
        }
    }
}
