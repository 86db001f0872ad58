/*
 * Binds a Team to a list cell: its name, its logo loaded with Glide, and a marker showing whether
 * the current user has it as a favorite. Layouts differ in which views they contain. The
 * constructor looks each view up once, and the bind step skips any that is null.
 */
package com.cydetia.sfc.Team;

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

public class TeamViewHolder extends SNCellHolder<Team> {

    private TextView mTeamName;
    private LBImageView mTeamPicture;
    private ImageView mAddedImage;
    private ImageView mAddImage;

    /**
     * blackMode is passed to the superclass and read back as mBlackMode when binding.
     */
    public TeamViewHolder(View view, Boolean blackMode) {
        super(view, blackMode);
        mTeamName = (TextView)view.findViewById(R.id.title);
        mTeamPicture = (LBImageView)view.findViewById(R.id.image);
        mAddedImage = (ImageView)view.findViewById(R.id.added);
        mAddImage = (ImageView)view.findViewById(R.id.add);
    }

    @Override
    public void onBindViewHolder(final Context context, final Team team) {
        if (mTeamName != null) {
            mTeamName.setText(team.name());
            // Black mode forces black text; otherwise the text colour set by the layout is left as
            // it is.
            if (mBlackMode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mTeamName.setTextColor(context.getResources().getColor(
                            android.R.color.black, null));
                } else {
                    mTeamName.setTextColor(context.getResources().getColor(android.R.color.black));
                }
            }
        }

        if (mTeamPicture != null) {
            // logo() takes the image view and is called again in each branch below rather than
            // stored.
            if (team.logo(mTeamPicture) != null) {
                // A width of 0 means the view has not been measured yet. Loading is then deferred
                // to the imageMeasured callback stored on the view; otherwise Glide loads the URL
                // at once.
                if (mTeamPicture.getMeasuredWidth() == 0) {
                    mTeamPicture.imageMeasured = new LBImageView.ImageMeasured() {
                        @Override
                        public void imageMeasured() {
                            Glide.with(context).load(team.logo(mTeamPicture).getUrl()).into(mTeamPicture);
                        }
                    };
                }
                else {
                    Glide.with(context).load(team.logo(mTeamPicture).getUrl()).into(mTeamPicture);
                }
            }
            else {
                // Clearing the bitmap keeps a recycled cell from showing the previous team's logo
                // when this team has none.
                mTeamPicture.setImageBitmap(null);
            }
        }

        if (mAddedImage != null && mAddImage != null) {
            // The "add" icon is tinted with the action colour on every bind.
            mAddImage.setImageDrawable(LBImageUtils.changeDrawableColor(context, mAddImage.getDrawable(), R.color.action));
            // Exactly one of the two markers is visible: "added" for a favorite, "add" otherwise.
            if (User.isFavorite(ParseUser.getCurrentUser(), team)) {
                mAddedImage.setVisibility(View.VISIBLE);
                mAddImage.setVisibility(View.GONE);
            } else {
                mAddedImage.setVisibility(View.GONE);
                mAddImage.setVisibility(View.VISIBLE);
            }
        }
    }
}
