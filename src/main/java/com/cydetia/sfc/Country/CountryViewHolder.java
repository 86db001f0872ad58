/*
 * Binds a country to a list row: its name into the title, its logo loaded by Glide into an
 * LBImageView, and the right arrow made visible. Each view is looked up by id and null-checked, so
 * the holder works with layouts that lack some of them.
 */
package com.cydetia.sfc.Country;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.CustomView.LBImageView;

public class CountryViewHolder extends SNCellHolder<Country> {
    private TextView mCountryName;
    private LBImageView mCountryPicture;
    private ImageView mArrowImage;

    public CountryViewHolder(View itemView) {
        super(itemView, false);

        mCountryName = (TextView) itemView.findViewById(R.id.title);
        mCountryPicture = (LBImageView) itemView.findViewById(R.id.image);
        mArrowImage = (ImageView) itemView.findViewById(R.id.right_arrow);

    }

    @Override
    public void onBindViewHolder(final Context context, final Country dataObject) {
        if(mCountryName != null) {
            mCountryName.setText(dataObject.name());
        }

        if (mCountryPicture != null) {
            if (dataObject.logo(mCountryPicture) != null) {
                // A width of 0 means the view has not been laid out yet, so loading waits for
                // LBImageView's measured callback; logo is resolved again inside the callback,
                // once the view has a size for bestParseFile to work with.
                if (mCountryPicture.getMeasuredWidth() == 0) {
                    mCountryPicture.imageMeasured = new LBImageView.ImageMeasured() {
                        @Override
                        public void imageMeasured() {
                            Glide.with(context)
                                    .load(dataObject.logo(mCountryPicture).getUrl())
                                    .into(mCountryPicture);
                        }
                    };
                } else {
                    Glide.with(context)
                            .load(dataObject.logo(mCountryPicture).getUrl())
                            .into(mCountryPicture);
                }
            } else {
                // On a recycled row with no logo, the pending callback and any Glide load are
                // cleared so the previous country's picture cannot show up here.
                mCountryPicture.imageMeasured = null;
                Glide.clear(mCountryPicture);
                mCountryPicture.setImageBitmap(null);
            }
        }

        if (mArrowImage != null) {
            mArrowImage.setVisibility(View.VISIBLE);
        }
    }
}
