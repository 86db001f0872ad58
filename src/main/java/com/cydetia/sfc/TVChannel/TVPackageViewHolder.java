/*
 * Binds a TVPackage to a list row: the name, the logo and the pair of favorite markers. It mirrors
 * TVChannelViewHolder but never uses black mode. It checks measured width rather than height
 * before loading the logo. It only touches the favorite icons when the row's right arrow is
 * present and hidden, as TVPackageListFragment sets it.
 */
package com.cydetia.sfc.TVChannel;

import android.content.Context;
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

public class TVPackageViewHolder extends SNCellHolder<TVPackage> {

    private TextView mTVPackageName;
    private LBImageView mTVPackagePicture;
    private ImageView mAddedImage;
    private ImageView mAddImage;
    private ImageView mRightArrow;

    public TVPackageViewHolder(View itemView) {
        super(itemView, false);
        mTVPackageName = (TextView) itemView.findViewById(R.id.title);
        mTVPackagePicture = (LBImageView) itemView.findViewById(R.id.image);
        mAddedImage = (ImageView) itemView.findViewById(R.id.added);
        mAddImage = (ImageView) itemView.findViewById(R.id.add);
        mRightArrow = (ImageView) itemView.findViewById(R.id.right_arrow);
    }

    @Override
    public void onBindViewHolder(final Context context, final TVPackage tvPackage) {
        if (mTVPackageName != null) {
            mTVPackageName.setText(tvPackage.name());
        }
        if (mTVPackagePicture != null) {
            if (tvPackage.logo(mTVPackagePicture) != null) {
                // Zero width means the view is not yet measured, so the Glide load waits for
                // LBImageView's callback and looks the logo up again with the measured view.
                if (mTVPackagePicture.getMeasuredWidth() == 0) {
                    mTVPackagePicture.imageMeasured = new LBImageView.ImageMeasured() {
                        @Override
                        public void imageMeasured() {
                            Glide.with(context).load(tvPackage.logo(mTVPackagePicture).getUrl()).into(mTVPackagePicture);
                        }
                    };
                } else {
                    Glide.with(context).load(tvPackage.logo(mTVPackagePicture).getUrl()).into(mTVPackagePicture);
                }
            } else {
                // Clears a logo left over from a previously bound package when a reused row has
                // none to show.
                mTVPackagePicture.setImageBitmap(null);
            }
        }
        // Rows whose arrow is visible keep their icons unchanged. Otherwise the add icon is
        // tinted, and exactly one of the added and add icons is shown, depending on whether the
        // package is a favorite.
        if (mAddedImage != null && mAddImage != null && mRightArrow != null && mRightArrow.getVisibility() == View.GONE) {
            mAddImage.setImageDrawable(LBImageUtils.changeDrawableColor(context, mAddImage.getDrawable(), R.color.action));
            if (User.isFavorite(ParseUser.getCurrentUser(), tvPackage)) {
                mAddedImage.setVisibility(View.VISIBLE);
                mAddImage.setVisibility(View.GONE);
            } else {
                mAddedImage.setVisibility(View.GONE);
                mAddImage.setVisibility(View.VISIBLE);
            }
        }
    }
}
