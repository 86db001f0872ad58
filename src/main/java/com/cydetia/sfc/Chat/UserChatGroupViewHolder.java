package com.cydetia.sfc.Chat;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.User.UserActivity;

import de.hdodenhof.circleimageview.CircleImageView;

/*
 * Cellule d'un UserChatGroup (UserChatGroupListFragment)
 * Cellule composee de la photo de l'utilisateur, de son nom, du message et de la date du message
 */
public class UserChatGroupViewHolder extends SNCellHolder<UserChatGroup> {

    //controle de la photo de l'utilisateur
    private CircleImageView mPicture;
    //controle du nom de l'utilisateur
    private TextView mName;
    //controle du message
    private TextView mMessage;
    //controle de la date du message
    private TextView mDate;
    //controle specifiant que le message est non lu
    private View mUnreadView;

    public UserChatGroupViewHolder(final View itemView, Boolean blackMode) {
        super(itemView, blackMode);

        mName = (TextView) itemView.findViewById(R.id.name);

        mPicture = (CircleImageView) itemView.findViewById(R.id.picture);

        mDate = (TextView) itemView.findViewById(R.id.date);

        mMessage = (TextView) itemView.findViewById(R.id.message);

        mUnreadView = itemView.findViewById(R.id.unreadView);
    }

    /*
     * Remplit la cellule avec le UserChatGroup
     */
    @Override
    public void onBindViewHolder(final Context context, UserChatGroup userChatGroup) {
        //l'autre utilisateur doit exister dans le UserchatGroup
        if (userChatGroup.otherUser() == null || userChatGroup.otherUser().size() == 0)
            return;

        // Only the first other user is shown.
        final ParseUser user = userChatGroup.otherUser().get(0);

        //affiche le pseudo de l'autre utilisateur
        if (mName != null) {
            mName.setText(User.pseudo(user));
        }

        //affiche le texte du dernier message
        if (mMessage != null) {
            mMessage.setText(userChatGroup.lastMessage());
        }

        //affiche la date du dernier message
        if (mDate != null) {
            mDate.setText(userChatGroup.lastUpdateTimeDesc());
        }

        //affiche la photo de l'autre utilisateur
        if (mPicture != null) {
            // The fallback avatar is needed because cells are recycled: without it a cell could
            // keep an earlier user's photo.
            if (User.getProfilePicture(user) != null) {
                Glide.with(context).load(User.getProfilePicture(user)).into(mPicture);
            } else {
                mPicture.setImageResource(R.mipmap.avatar);
            }
        }

        //affiche une puce pour specifier que le message est non lu
        if (mUnreadView != null)
        {
            // Both visibility states are set on every bind for the same recycling reason.
            if (userChatGroup.hasUnreadMessage())
                mUnreadView.setVisibility(View.VISIBLE);
            else
                mUnreadView.setVisibility(View.GONE);
        }

        //l'utilisateur clique sur la photo de profile
        if (mPicture != null)
        {
            // The listener is replaced on every bind, so it always opens the user bound last.
            mPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //ouvre la page de l'utilisateur
                    Intent intent = new Intent(context, UserActivity.class);
                    intent.putExtra("objectId", user.getObjectId());
                    // Unlike the list's item click, no transition is overridden when UserActivity
                    // is opened from here.
                    intent.putExtra("NOT_OVERRIDE_TRANSITION", true);
                    context.startActivity(intent);
                }
            });
        }
    }
}
