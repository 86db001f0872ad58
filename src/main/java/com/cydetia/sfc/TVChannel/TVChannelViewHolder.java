/*
 * Binds a TVChannel to a list row: the name text, the logo image and the pair of favorite markers.
 * Each view is looked up by id and may be missing from a given row layout, so each one is
 * null-checked before use. The blackMode flag only forces the name text to black.
 */
package com.cydetia.sfc.TVChannel;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.CustomView.LBImageView;
import com.cydetia.sfc.Utils.Tools.LBImageUtils;

public class TVChannelViewHolder extends SNCellHolder<TVChannel> {

    private TextView mTVChannelName;
    private LBImageView mTVChannelPicture;
    private ImageView mAddedImage;
    private ImageView mAddImage;

    public TVChannelViewHolder(View itemView, Boolean blackMode) {
        super(itemView, blackMode);
        mTVChannelName = (TextView) itemView.findViewById(R.id.title);
        mTVChannelPicture = (LBImageView) itemView.findViewById(R.id.image);
        mAddedImage = (ImageView) itemView.findViewById(R.id.added);
        mAddImage = (ImageView) itemView.findViewById(R.id.add);
    }

    @Override
    public void onBindViewHolder(final Context context, final TVChannel tvchannel) {
        if (mTVChannelName != null) {
            mTVChannelName.setText(tvchannel.name());
            if (mBlackMode) {
                // API 23 added the theme-aware getColor overload; older releases use the
                // single-argument form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    mTVChannelName.setTextColor(context.getResources().getColor(android.R.color.black, null));
                } else {
                    mTVChannelName.setTextColor(context.getResources().getColor(android.R.color.black));
                }
            }
        }
        if (mTVChannelPicture != null) {
            if (tvchannel.logo(mTVChannelPicture) != null) {
                // A height of zero means the view has not been measured yet, so loading waits for
                // LBImageView's measured callback. The callback looks the logo up again, this time
                // with the measured view.
                if (mTVChannelPicture.getMeasuredHeight() == 0) {
                    mTVChannelPicture.imageMeasured = new LBImageView.ImageMeasured() {
                        @Override
                        public void imageMeasured() {
                            Glide.with(context).load(tvchannel.logo(mTVChannelPicture).getUrl()).into(mTVChannelPicture);
                        }
                    };
                } else {
                    Glide.with(context).load(tvchannel.logo(mTVChannelPicture).getUrl()).into(mTVChannelPicture);
                }
            } else {
                // Clears any image left over from a previously bound channel when a reused row has
                // no logo to show.
                mTVChannelPicture.setImageBitmap(null);
            }
        }
        if (mAddedImage != null && mAddImage != null) {
            // The add icon is tinted with the action color on every bind. Then exactly one of the
            // added and add icons is shown, depending on whether User.isFavorite reports the
            // channel as a favorite of the current user.
            mAddImage.setImageDrawable(LBImageUtils.changeDrawableColor(context, mAddImage.getDrawable(), R.color.action));
            if (User.isFavorite(ParseUser.getCurrentUser(), tvchannel)) {
                mAddedImage.setVisibility(View.VISIBLE);
                mAddImage.setVisibility(View.GONE);
            } else {
                mAddedImage.setVisibility(View.GONE);
                mAddImage.setVisibility(View.VISIBLE);
            }
        }
    }
}
