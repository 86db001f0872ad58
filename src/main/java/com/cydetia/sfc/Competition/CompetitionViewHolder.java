package com.cydetia.sfc.Competition;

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

/*
 * Entete affichant le nom et une image de la compétition (CompetitionActivity) et cellule d'une
 * compétition
 */


public class CompetitionViewHolder extends SNCellHolder<Competition>
{
    //nom de la compétition
    private TextView mCompetitionName;
    //image de la compétition
    private LBImageView mCompetitionPicture;
    //image Coche indiquant que la compétition est dans les favoris
    private ImageView mAddedImage;
    //image indiquant que la compétition peut être ajoutée aux favoris
    private ImageView mAddImage;
    //fleche à droite
    private ImageView mRightArrow;

    public CompetitionViewHolder(View itemView, Boolean blackMode)
    {
        //cell provide black or white mode
        super(itemView, blackMode);

        mCompetitionName = (TextView) itemView.findViewById(R.id.title);

        mCompetitionPicture = (LBImageView) itemView.findViewById(R.id.image);
        // image Coche de compétition favorite
        mAddedImage = (ImageView) itemView.findViewById(R.id.added);
        // image d'ajout aux favoris
        mAddImage = (ImageView) itemView.findViewById(R.id.add);
        mRightArrow = (ImageView) itemView.findViewById(R.id.right_arrow);
    }

    //recoit les données de la compétition en paramètre et les affiches
    @Override
    public void onBindViewHolder(final Context context, final Competition competition)
    {
        //Nom de la compétition
        if(mCompetitionName != null) {
            mCompetitionName.setText(competition.name());

            //popup black or white?
            if (mBlackMode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    mCompetitionName.setTextColor(context.getResources().getColor(android.R.color.black, null));
                else
                    mCompetitionName.setTextColor(context.getResources().getColor(android.R.color.black));
            }
        }

        //photo de la compétition
        if(mCompetitionPicture!=null)
        {
            // logo() takes the view because the file chosen depends on the view's size.
            if (competition.logo(mCompetitionPicture)!=null)
            {
                //la vue n'est pas encore mesurée, le chargement se fait une fois la mesure faite
                if (mCompetitionPicture.getMeasuredWidth() == 0)
                {
                    mCompetitionPicture.imageMeasured = new LBImageView.ImageMeasured() {
                        @Override
                        public void imageMeasured()
                        {
                            Glide.with(context).load(competition.logo(mCompetitionPicture).getUrl()).into(mCompetitionPicture);
                        }
                    };
                }
                else Glide.with(context).load(competition.logo(mCompetitionPicture).getUrl()).into(mCompetitionPicture);
            }
            else mCompetitionPicture.setImageBitmap(null);
        }

        //ajouter la compétition aux compétition favorites?
        if (mAddedImage != null && mAddImage != null && mRightArrow!=null && mRightArrow.getVisibility()==View.GONE)
        {
            // The add icon is tinted again on every bind.
            mAddImage.setImageDrawable(LBImageUtils.changeDrawableColor(context, mAddImage.getDrawable(), R.color.action));

            if (User.isFavorite(ParseUser.getCurrentUser(), competition)) {
                mAddedImage.setVisibility(View.VISIBLE);
                mAddImage.setVisibility(View.GONE);
            } else {
                mAddedImage.setVisibility(View.GONE);
                mAddImage.setVisibility(View.VISIBLE);
            }
        }
    }
}
