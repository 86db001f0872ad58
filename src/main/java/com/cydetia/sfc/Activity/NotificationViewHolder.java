/*
 * Binds one ParseActivity to a notification row. An activity with null text is drawn as a
 * load-more cell: the user area is hidden and the load-more label is shown on a tinted background.
 * Otherwise the user area is shown with an avatar or venue image, the description is converted
 * from BB code to HTML, and the relative date is added. Most uses of the looked-up views are
 * guarded against null.
 */
package com.cydetia.sfc.Activity;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.CustomView.LBImageView;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class NotificationViewHolder extends SNCellHolder<ParseActivity> {

    private CircleImageView mUserImage;
    private LBImageView mVenueImage;
    private TextView mDescription;
    private TextView mDate, mLoadMore;

    private View mUserView, mBackgroundLoadMore;

    public NotificationViewHolder(View itemView) {
        super(itemView, false);
        initViews(itemView);
    }

    private void initViews(View itemView) {
        mUserImage = (CircleImageView) itemView.findViewById(R.id.userImage);
        mVenueImage = (LBImageView) itemView.findViewById(R.id.venueImage);
        mDescription = (TextView) itemView.findViewById(R.id.description);
        mDate = (TextView) itemView.findViewById(R.id.date);
        mLoadMore = (TextView) itemView.findViewById(R.id.loadMore);
        mUserView = itemView.findViewById(R.id.userView);
        mBackgroundLoadMore = itemView.findViewById(R.id.backgroundLoadMore);
    }

    @Override
    public void onBindViewHolder(Context context, ParseActivity activity) {

        // A null text is the only sign this holder uses to choose the load-more look.
        if (activity.text() == null) {

            if (mUserView != null) {
                mBackgroundLoadMore.setBackground(null);
                mUserView.setVisibility(View.GONE);
            }
            if (mLoadMore != null) {
                mBackgroundLoadMore.setBackgroundColor(context.getResources().getColor(R.color.load_more));
                mLoadMore.setVisibility(View.VISIBLE);
            }
            if (mBackgroundLoadMore != null) {
                mBackgroundLoadMore.setBackgroundColor(context.getResources().getColor(R.color.load_more));
            }

        }
        else {

            // Holders are recycled, so this branch resets the visibility and background that the
            // load-more branch may have set.
            if (mUserView != null) { mUserView.setVisibility(View.VISIBLE); }
            if (mLoadMore != null) { mLoadMore.setVisibility(View.GONE); }
            if (mBackgroundLoadMore != null) { mBackgroundLoadMore.setBackground(null); }

            // User wins over event: an activity with both shows the round avatar and hides the
            // venue image.
            if (activity.hasUser()) {

                if (mVenueImage != null) { mVenueImage.setVisibility(View.GONE); }
                if (mUserImage != null) {
                    mUserImage.setVisibility(View.VISIBLE);
                    if (activity.imageURL() != null) {
                        Glide.with(context).load(activity.imageURL()).into(mUserImage);
                    } else {
                        // User rows fall back to the default avatar when there is no URL, while
                        // event rows just clear their image.
                        mUserImage.setImageResource(R.mipmap.avatar);
                    }
                }
            }
            else if (activity.hasEvent()) {

                if (mVenueImage != null) {
                    mVenueImage.setVisibility(View.VISIBLE);
                    if (activity.imageURL() != null) {
                        Glide.with(context).load(activity.imageURL()).into(mVenueImage);
                    }
                    else { mVenueImage.setImageBitmap(null); }
                }
                if (mUserImage != null) { mUserImage.setVisibility(View.GONE); }
            }
            else {
                // With neither user nor event, the images are cleared but their visibility is left
                // as the last bind set it.
                if (mVenueImage != null) { mVenueImage.setImageBitmap(null); }
                if (mUserImage != null) { mUserImage.setImageBitmap(null); }
            }
            if (mDescription != null) {

                // The raw text holds BB code; converting it to HTML and then to a Spanned makes
                // the markup show as styling.
                String htmlString = LBStringUtils.bbCodeToHTML(activity.text());
                Spanned htmlAsSpanned = Html.fromHtml(htmlString);

                mDescription.setText(htmlAsSpanned);
            }
            // date() is null for an unsaved object, since it has no createdAt.
            if (mDate != null) { mDate.setText(activity.date()); }
        }
    }
}
