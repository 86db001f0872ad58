/*
 * Binds one editorial item to a list cell. Its name fills one or two title views and its synopsis
 * fills the description. Its main picture is loaded with Glide, and an optional link is shown
 * underlined and opens through an ACTION_VIEW intent when tapped. Each view is checked for null
 * before use, so a layout may leave any of them out.
 */
package com.cydetia.sfc.Editorial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Tools.ScreenUtils;

public class EditorialViewHolder extends SNCellHolder<Editorial> {

    /**
     * Each field is null when the inflated layout has no view with the matching id, which is why
     * every use in onBindViewHolder is guarded.
     */
    private ImageView mImageView;
    private TextView mTitle;
    private TextView mTitle2;
    private TextView mDescription;
    private TextView mLink;

    public EditorialViewHolder(View itemView, Boolean blackMode) {
        super(itemView, blackMode);
        mTitle = (TextView) itemView.findViewById(R.id.title);
        mTitle2 = (TextView) itemView.findViewById(R.id.title2);
        mImageView = (ImageView) itemView.findViewById(R.id.image);
        mDescription = (TextView) itemView.findViewById(R.id.description);
        mLink = (TextView) itemView.findViewById(R.id.link);
    }

    @Override
    public void onBindViewHolder(final Context context, final Editorial editorial) {
        if (mTitle != null) {
            mTitle.setText(editorial.name());
        }
        if (mTitle2 != null) {
            mTitle2.setText(editorial.name());
        }

        if (mImageView != null) {
            if (editorial.mainPicture(mImageView) != null) {
                // Before its first layout pass the view has width zero. Measuring it exactly at
                // screen width and the editorial_height dimension gives it a size before
                // mainPicture is asked, with the view, for the URL to load.
                if (mImageView.getMeasuredWidth() == 0) {
                    mImageView.measure(View.MeasureSpec.makeMeasureSpec(ScreenUtils.getScreenWidth(context), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(context.getResources().getDimensionPixelSize(R.dimen.editorial_height), View.MeasureSpec.EXACTLY));
                }
                    Glide.with(context).load(editorial.mainPicture(mImageView).getUrl()).into(mImageView);
            } else {
                // Clearing the bitmap stops a recycled cell from still showing the previous item's
                // picture.
                mImageView.setImageBitmap(null);
            }
        }

        if (mDescription != null) {
            mDescription.setText(editorial.synopsis());
        }

        if (mLink != null) {

            if (editorial.linkUrl() != null && !editorial.linkUrl().isEmpty()) {

                mLink.setPaintFlags(mLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // A null title falls back to the URL itself; an empty but non-null title is kept
                // as is.
                mLink.setText(editorial.linkTitle() != null ? editorial.linkTitle() : editorial.linkUrl());

                mLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = editorial.linkUrl();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        context.startActivity(i);
                    }
                });

                mLink.setVisibility(View.VISIBLE);

            } else {
                // Hiding the link here matters on recycling, since an earlier bind may have made
                // it visible.
                mLink.setVisibility(View.GONE);
            }
        }
    }
}
