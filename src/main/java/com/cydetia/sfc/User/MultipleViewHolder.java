/*
 * Binds one favourite cell that can stand for a team, competition, venue or TV package: the
 * constructor looks up an image view and a name label, and onBindViewHolder picks a branch by the
 * object's runtime type. Each branch shows the name or a type-specific placeholder text, turning
 * the inherited ripple layout's overlay on or off and, for the placeholder, removing its click
 * listener. It then loads a picture with Glide, deferring the load through the image view's
 * imageMeasured hook when the view has no measured width yet, or clears the image when there is no
 * picture.
 */
package com.cydetia.sfc.User;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydetia.sfc.Competition.Competition;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.TVChannel.TVPackage;
import com.cydetia.sfc.Team.Team;
import com.cydetia.sfc.Utils.CustomView.LBImageView;
import com.cydetia.sfc.Venue.Venue;

/**
 * Holder class to initialise the favorite mutliple view (which can show a team, competition, venue or tv package)
 */
public class MultipleViewHolder extends SNCellHolder<LBParseObject> {

    /**
     * Custom image view whose imageMeasured field holds the deferred load set during binding.
     */
    private LBImageView mImage;
    private TextView mName;

    /**
     * The constructor, call the super to set the view
     *
     * @param itemView the cell
     */
    public MultipleViewHolder(View itemView) {
        super(itemView, false);

        initViews(itemView);
    }

    /**
     * Initialise the views
     *
     * @param itemView the cell
     */
    private void initViews(View itemView) {
        // Either view may be null if the layout lacks the id, which is why onBindViewHolder checks
        // both before use.
        mImage = (LBImageView) itemView.findViewById(R.id.image);
        mName = (TextView) itemView.findViewById(R.id.name);
    }

    /**
     * Show the datas on the subviews
     */
    @Override
    public void onBindViewHolder(final Context context, LBParseObject object) {

        // An object of any other type matches no branch, so the cell keeps whatever text and image
        // it showed before.
        if (object instanceof Team) {

            final Team team = (Team) object;
            if (mName != null) {
                // The name is shown if either the name_label or the name key is set; with neither,
                // the cell becomes an inert placeholder with no click handler and no ripple
                // overlay.
                if (team.get("name_label") != null || team.get("name") != null) {
                    mName.setText(team.name());
                    mMaterialRippleLayout.setRippleOverlay(true);
                }
                else {
                    mName.setText(R.string.user_profil_no_favorite_team);
                    mMaterialRippleLayout.setOnClickListener(null);
                    mMaterialRippleLayout.setRippleOverlay(false);
                }
            }
            if (mImage != null) {
                // logo receives the image view and is called again inside the callback, so its
                // result is re-evaluated when the load actually runs rather than reused from bind
                // time.
                if (team.logo(mImage) != null) {
                    // A width of 0 means the view has not been measured yet, so the load is stored
                    // in imageMeasured for the view to run later instead of starting now.
                    if (mImage.getMeasuredWidth() == 0) {
                        mImage.imageMeasured = new LBImageView.ImageMeasured() {
                            @Override
                            public void imageMeasured() {
                                Glide.with(context).load(team.logo(mImage).getUrl()).into(mImage);
                            }
                        };
                    }
                    else {
                        Glide.with(context).load(team.logo(mImage).getUrl()).into(mImage);
                    }
                }
                else {
                    // Dropping the stored callback keeps a deferred load from an earlier bind of
                    // this holder from filling the image after it was cleared; Glide.clear then
                    // cancels any running request before the bitmap is blanked.
                    mImage.imageMeasured = null;
                    Glide.clear(mImage);
                    mImage.setImageBitmap(null);
                }
            }
        } else if (object instanceof Competition) {

            final Competition competition = (Competition) object;
            if (mName != null) {
                // Same name rule as the team branch, with the competition placeholder text.
                if (competition.get("name_label") != null || competition.get("name") != null) {
                    mName.setText(competition.name());
                    mMaterialRippleLayout.setRippleOverlay(true);
                }
                else {
                    mName.setText(R.string.user_profil_no_favorite_competition);
                    mMaterialRippleLayout.setOnClickListener(null);
                    mMaterialRippleLayout.setRippleOverlay(false);
                }
            }
            if (mImage != null) {
                // Same deferral by measured width as the team branch, using the competition logo.
                if (competition.logo(mImage) != null) {
                    if (mImage.getMeasuredWidth() == 0) {
                        mImage.imageMeasured = new LBImageView.ImageMeasured() {
                            @Override
                            public void imageMeasured() {
                                Glide.with(context).load(competition.logo(mImage).getUrl()).into(mImage);
                            }
                        };
                    }
                    else {
                        Glide.with(context).load(competition.logo(mImage).getUrl()).into(mImage);
                    }
                }
                else {
                    mImage.imageMeasured = null;
                    Glide.clear(mImage);
                    mImage.setImageBitmap(null);
                }
            }
        } else if (object instanceof Venue) {

            final Venue venue = (Venue) object;
            if (mName != null) {
                // Same name rule as above, with the venue placeholder text.
                if (venue.get("name_label") != null || venue.get("name") != null) {
                    mName.setText(venue.name());
                    mMaterialRippleLayout.setRippleOverlay(true);
                }
                else {
                    mName.setText(R.string.user_profil_no_favorite_venue);
                    mMaterialRippleLayout.setOnClickListener(null);
                    mMaterialRippleLayout.setRippleOverlay(false);
                }
            }
            if (mImage != null) {
                // Venues use mainPicture instead of logo; the deferral and clearing steps match
                // the team branch.
                if (venue.mainPicture(mImage) != null) {
                    if (mImage.getMeasuredWidth() == 0) {
                        mImage.imageMeasured = new LBImageView.ImageMeasured() {
                            @Override
                            public void imageMeasured() {
                                Glide.with(context).load(venue.mainPicture(mImage).getUrl()).into(mImage);
                            }
                        };
                    }
                    else {
                        Glide.with(context).load(venue.mainPicture(mImage).getUrl()).into(mImage);
                    }
                }
                else {
                    mImage.imageMeasured = null;
                    Glide.clear(mImage);
                    mImage.setImageBitmap(null);
                }
            }
        }else if (object instanceof TVPackage) {

            final TVPackage tvPackage = (TVPackage) object;
            if (mName != null) {
                // Same name rule as above, with the TV package placeholder text.
                if (tvPackage.get("name_label") != null || tvPackage.get("name") != null) {
                    mName.setText(tvPackage.name());
                    mMaterialRippleLayout.setRippleOverlay(true);
                }
                else {
                    mName.setText(R.string.user_profil_no_favorite_tvpackage);
                    mMaterialRippleLayout.setOnClickListener(null);
                    mMaterialRippleLayout.setRippleOverlay(false);
                }
            }
            if (mImage != null) {
                // Same deferral by measured width as the other branches, using the package logo.
                if (tvPackage.logo(mImage) != null) {
                    if (mImage.getMeasuredWidth() == 0) {
                        mImage.imageMeasured = new LBImageView.ImageMeasured() {
                            @Override
                            public void imageMeasured() {
                                Glide.with(context).load(tvPackage.logo(mImage).getUrl()).into(mImage);
                            }
                        };
                    }
                    else {
                        Glide.with(context).load(tvPackage.logo(mImage).getUrl()).into(mImage);
                    }
                }
                else {
                    // Reset in the same order as the team branch so no stale callback or request
                    // outlives this bind.
                    mImage.imageMeasured = null;
                    Glide.clear(mImage);
                    mImage.setImageBitmap(null);
                }
            }
        }
    }
}
