/*
 * Fills one match row: times and date, competition name and color, both team names and pictures,
 * TV channels, an optional header image with tagline, and the description. The constructor looks
 * up all views once, and onBindViewHolder null-checks each before use, since MatchListFragment
 * inflates this holder from two different layouts. Each image is either cleared or loaded with
 * Glide. A load for a view that is not yet measured is deferred into that view's imageMeasured
 * callback. Because a holder is rebound to other matches, every branch without data resets its
 * view.
 */
package com.cydetia.sfc.Match;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.CustomView.LBImageView;

public class MatchViewHolder extends SNCellHolder<Match> {
    private TextView mHour;
    private TextView mDate;
    private TextView mDateHour;
    private TextView mCompetitionName;
    private View mMatchTitleLayout;
    private LBImageView mMatchImage;
    private TextView mTagline;
    private TextView mDescription;
    private TextView mTeam1NameLabel;
    private LBImageView mTeam1Picture;
    private TextView mTeam2NameLabel;
    private LBImageView mTeam2Picture;
    private View mCompetitionColoredView;
    private TextView mTVChannel;
    private View mShadowMatchImage;

    /**
     * Any lookup may return null when the bound layout lacks that id; onBindViewHolder checks
     * every view before using it.
     */
    public MatchViewHolder(View itemView) {
        super(itemView, false);
        mHour = (TextView) itemView.findViewById(R.id.hour);
        mDate = (TextView) itemView.findViewById(R.id.date);
        mDateHour = (TextView) itemView.findViewById(R.id.dateHour);
        mCompetitionName = (TextView) itemView.findViewById(R.id.competitionTitle);
        mMatchTitleLayout = itemView.findViewById(R.id.matchTitleLayout);
        mMatchImage = (LBImageView) itemView.findViewById(R.id.matchImage);
        mTagline = (TextView) itemView.findViewById(R.id.matchTagline);
        mDescription = (TextView) itemView.findViewById(R.id.matchDescription);
        mTeam1NameLabel = (TextView) itemView.findViewById(R.id.team1Title);
        mTeam1Picture = (LBImageView) itemView.findViewById(R.id.team1Image);
        mTeam2NameLabel = (TextView) itemView.findViewById(R.id.team2Title);
        mTeam2Picture = (LBImageView) itemView.findViewById(R.id.team2Image);
        mCompetitionColoredView = itemView.findViewById(R.id.competitionColoredView);
        mTVChannel = (TextView) itemView.findViewById(R.id.tvchannel);
        mShadowMatchImage = itemView.findViewById(R.id.shadowMatchImage);
    }

    @Override
    public void onBindViewHolder(final Context context, final Match match) {

        if (mHour != null) {
            mHour.setText(match.hourDescription());
        }

        if (mDate != null) {
            mDate.setText(match.dateDescription(context));
        }

        if (mDateHour != null) {
            mDateHour.setText(match.dayDescription(context));
        }

        if(match.competitionName() != null) {
            if (mCompetitionName != null) {
                mCompetitionName.setText(match.competitionName());
            }

            // The color comes from competitionColor even when there is no competition name, so
            // both branches set it.
            if (mCompetitionColoredView != null) {
                mCompetitionColoredView.setBackgroundColor(match.competitionColor(context));
            }
        } else {
            // A reused holder keeps nothing of the previous match's competition.
            if (mCompetitionName != null) {
                mCompetitionName.setText(null);
            }

            if (mCompetitionColoredView != null) {
                mCompetitionColoredView.setBackgroundColor(match.competitionColor(context));
            }
        }

        if (match.team1Object() != null) {

            if (mTeam1NameLabel != null) {
                mTeam1NameLabel.setText(match.team1ShortName());
            }

            if (mTeam1Picture != null) {
                // && binds before ||, so the picture is cleared when the host activity is
                // finishing or the team has no small picture. Clearing imageMeasured drops a
                // deferred load left by an earlier bind, Glide.clear cancels any pending request,
                // and the null bitmap blanks the reused view.
                if (context instanceof Activity && ((Activity)context).isFinishing() || match.team1SmallPicture() == null) {
                    mTeam1Picture.imageMeasured = null;
                    Glide.clear(mTeam1Picture);
                    mTeam1Picture.setImageBitmap(null);
                } else {
                    // A width of 0 means the view has not been laid out yet. The load is then
                    // stored as the LBImageView's imageMeasured callback instead of starting now,
                    // and the callback captures this match and context.
                    if(mTeam1Picture.getMeasuredWidth() == 0){
                        mTeam1Picture.imageMeasured = new LBImageView.ImageMeasured() {
                            @Override
                            public void imageMeasured() {
                                Glide.with(context).load(match.team1SmallPicture().getUrl()).into(mTeam1Picture);
                            }
                        };
                    }else{
                        Glide.with(context).load(match.team1SmallPicture().getUrl()).into(mTeam1Picture);
                    }
                }
            }
        } else {
            // With no team 1, label and picture are cleared so nothing from the holder's previous
            // match remains.
            if (mTeam1NameLabel != null) {
                mTeam1NameLabel.setText(null);
            }

            if (mTeam1Picture != null) {
                mTeam1Picture.imageMeasured = null;
                Glide.clear(mTeam1Picture);
                mTeam1Picture.setImageBitmap(null);
            }
        }

        // Team 2 follows exactly the same steps as team 1, using its own views.
        if (match.team2Object() != null) {

            if (mTeam2NameLabel != null) {
                mTeam2NameLabel.setText(match.team2ShortName());
            }

            if (mTeam2Picture != null) {
                if (context instanceof Activity && ((Activity)context).isFinishing() || match.team2SmallPicture() == null) {
                    mTeam2Picture.imageMeasured = null;
                    Glide.clear(mTeam2Picture);
                    mTeam2Picture.setImageBitmap(null);
                } else {
                    if(mTeam2Picture.getMeasuredWidth() == 0){
                        mTeam2Picture.imageMeasured = new LBImageView.ImageMeasured() {
                            @Override
                            public void imageMeasured() {
                                Glide.with(context).load(match.team2SmallPicture().getUrl()).into(mTeam2Picture);
                            }
                        };
                    }else{
                        Glide.with(context).load(match.team2SmallPicture().getUrl()).into(mTeam2Picture);
                    }
                }
            }
        } else {
            if (mTeam2NameLabel != null) {
                mTeam2NameLabel.setText(null);
            }

            if (mTeam2Picture != null) {
                mTeam2Picture.imageMeasured = null;
                Glide.clear(mTeam2Picture);
                mTeam2Picture.setImageBitmap(null);
            }

        }

        if (mTVChannel != null) {
            // Reset first so a reused holder does not keep the old channels. Example: channels A
            // and B give "A - B", and channel A alone gives "A".
            mTVChannel.setText("");

            if (match.TVChannel1ShortName() != null) {
                mTVChannel.setText(match.TVChannel1ShortName());
            }

            if (match.TVChannel2ShortName() != null) {
                mTVChannel.setText(mTVChannel.getText() + " - " + match.TVChannel2ShortName());
            }
        }

        if (mMatchImage != null) {
            // The title block shows when there is a non-empty tagline or a logo. logo(mMatchImage)
            // is called again below, once for the check and once more for each load.
            if ((match.tagLine() != null && !match.tagLine().isEmpty()) || match.logo(mMatchImage) != null) {
                if (mMatchTitleLayout != null) {
                    mMatchTitleLayout.setVisibility(View.VISIBLE);
                }

                if (mTagline != null) {
                    mTagline.setText(match.tagLine());
                }

                // With only a tagline, or while the activity is finishing, the image falls back to
                // the match_background resource and the shadow overlay is hidden.
                if (context instanceof Activity && ((Activity)context).isFinishing() || match.logo(mMatchImage) == null) {
                    mMatchImage.imageMeasured = null;
                    Glide.clear(mMatchImage);
                    mMatchImage.setImageResource(R.mipmap.match_background);
                    if (mShadowMatchImage != null) {
                        mShadowMatchImage.setVisibility(View.GONE);
                    }
                } else {
                    // The shadow is made visible only together with a logo load, and after
                    // measurement when the load is deferred.
                    if(mMatchImage.getMeasuredWidth() == 0){
                        mMatchImage.imageMeasured = new LBImageView.ImageMeasured() {
                            @Override
                            public void imageMeasured() {
                                Glide.with(context).load(match.logo(mMatchImage).getUrl()).into(mMatchImage);
                                if (mShadowMatchImage != null) {
                                    mShadowMatchImage.setVisibility(View.VISIBLE);
                                }
                            }
                        };
                    }else{
                        Glide.with(context).load(match.logo(mMatchImage).getUrl()).into(mMatchImage);
                        if (mShadowMatchImage != null) {
                            mShadowMatchImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (mMatchTitleLayout != null) {
                mMatchTitleLayout.setVisibility(View.GONE);
            }
        }

        // Set even when description() is null, which clears the previous text.
        if (mDescription != null) {
            mDescription.setText(match.description());
        }

    }

}
