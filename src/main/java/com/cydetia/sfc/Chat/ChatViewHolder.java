/*
 * Binds one chat message to a list row that has two halves: a "me" side for messages written by
 * the logged-in user and an "other" side with the author's avatar. Each side shows either the text
 * or a picture, never both. Tapping a picture calls openPicture, which stores the URL or bytes on
 * the ChatActivity and opens it at once if write-storage permission is granted, or asks for that
 * permission otherwise. Every view is looked up by id and null-checked before use, so one holder
 * can serve layouts that lack some of these views.
 */
package com.cydetia.sfc.Chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.Glide;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.UserActivity;

import de.hdodenhof.circleimageview.CircleImageView;

//============================================================================================================================

public class ChatViewHolder extends SNCellHolder<Chat>
{
    //============================================================================================================================
    //  Member Variable

    private MaterialRippleLayout mMeImageMRL;
    private MaterialRippleLayout mOtherImageMRL;
    private View mMeView;
    private View mOtherView;
    private ImageView mMeImage;
    private ImageView mOtherImage;
    private TextView mMeMessage;
    private TextView mOtherMessage;
    private CircleImageView mPicture;
    private ChatActivity mActivity;
    private String mOtherUserPictureURL;

    /**
     * Request code passed to requestPermissions; Android returns it to the activity's
     * permission-result callback so the result can be matched to this request.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE = 10;

    //============================================================================================================================

    public ChatViewHolder(View itemView, ChatActivity activity, String otherUserPictureURL, Boolean blackMode)
    {
        super(itemView, blackMode);

        mActivity = activity;

        mMeMessage = (TextView) itemView.findViewById(R.id.meMessage);
        mOtherMessage = (TextView) itemView.findViewById(R.id.otherMessage);
        mPicture = (CircleImageView) itemView.findViewById(R.id.picture);

        mMeView = itemView.findViewById(R.id.meView);
        mOtherView = itemView.findViewById(R.id.otherView);

        mMeImage = (ImageView) itemView.findViewById(R.id.meImage);
        mOtherImage = (ImageView) itemView.findViewById(R.id.otherImage);

        mMeImageMRL = (MaterialRippleLayout) itemView.findViewById(R.id.meImageMRL);
        mOtherImageMRL = (MaterialRippleLayout) itemView.findViewById(R.id.otherImageMRL);

        // One URL for the whole list: every other-side row shows this avatar, whatever the
        // message's author.
        mOtherUserPictureURL = otherUserPictureURL;
    }

    //============================================================================================================================
    // Class Impl

    @Override
    public void onBindViewHolder(final Context context, final Chat chat)
    {
        if (chat != null)
        {
            // Messages are matched to the current user by objectId, so a user must be logged in
            // and the chat must have a user, or this throws.
            if (chat.user().getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))
            {
                if (mOtherView != null)
                {
                    mOtherView.setVisibility(View.GONE);
                }
                if (mPicture != null)
                {
                    mPicture.setVisibility(View.GONE);
                }
                if (mMeView != null)
                {
                    mMeView.setVisibility(View.VISIBLE);
                }
                if (mMeMessage != null)
                {
                    mMeMessage.setText(chat.text());
                }
                if (mMeImage != null && mMeImageMRL != null)
                {
                    if (chat.picture() != null)
                    {
                        mMeImageMRL.setVisibility(View.VISIBLE);
                        mMeMessage.setVisibility(View.GONE);
                        // An inline Base64 copy of the picture, when present, is decoded and shown
                        // instead of downloading the file from its URL.
                        if (chat.getString("pictureBase64") != null)
                        {
                            Glide.with(context).load(Base64.decode(chat.getString("pictureBase64"), Base64.DEFAULT)).into(mMeImage);
                        }
                        else
                        {
                            Glide.with(context).load(chat.picture().getUrl()).into(mMeImage);
                        }
                        mMeImageMRL.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The Base64 field is read again at click time, so the opened
                                // picture follows the same inline-first rule as the displayed one.
                                if (chat.getString("pictureBase64") != null)
                                {
                                    openPicture(Base64.decode(chat.getString("pictureBase64"), Base64.DEFAULT));
                                }
                                else
                                {
                                    openPicture(chat.picture().getUrl());
                                }
                            }
                        });
                    }
                    else
                    {
                        // Rows are recycled, so the image is cleared here; without this, a picture
                        // from an earlier message could remain on a text-only row.
                        mMeImage.setImageBitmap(null);
                        mMeImageMRL.setVisibility(View.GONE);
                        mMeMessage.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                if (mOtherView != null)
                {
                    mOtherView.setVisibility(View.VISIBLE);
                }
                if (mMeView != null)
                {
                    mMeView.setVisibility(View.GONE);
                }
                if (mOtherMessage != null)
                {
                    mOtherMessage.setText(chat.text());
                }
                if (mPicture != null)
                {
                    mPicture.setVisibility(View.VISIBLE);
                    if (mOtherUserPictureURL != null)
                    {
                        // Loads the shared avatar URL; with no URL the bundled default avatar is
                        // shown.
                        Glide.with(context).load(mOtherUserPictureURL).into(mPicture);
                    }
                    else
                    {
                        mPicture.setImageResource(R.mipmap.avatar);
                    }

                    mPicture.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(context, UserActivity.class);
                            // Passes the message author's objectId to UserActivity under the key
                            // "objectId".
                            intent.putExtra("objectId", chat.user().getObjectId());
                            intent.putExtra("NOT_OVERRIDE_TRANSITION", true);
                            context.startActivity(intent);
                        }
                    });
                }
                if (mOtherImage != null && mOtherImageMRL != null)
                {
                    if (chat.picture() != null)
                    {
                        mOtherImageMRL.setVisibility(View.VISIBLE);
                        mOtherMessage.setVisibility(View.GONE);
                        // The other side loads pictures only from the file URL; no inline Base64
                        // copy is used here.
                        Glide.with(context).load(chat.picture().getUrl()).into(mOtherImage);
                        mOtherImageMRL.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                openPicture(chat.picture().getUrl());
                            }
                        });
                    }
                    else
                    {
                        // Same recycling reset as on the "me" side.
                        mOtherImage.setImageBitmap(null);
                        mOtherImageMRL.setVisibility(View.GONE);
                        mOtherMessage.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Stores the URL on the activity before the permission check because mActivity.openPicture()
     * takes no argument and reads the value from there.
     */
    public void openPicture(String url)
    {
        mActivity.mPictureURL = url;
        int permissionCheck = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            mActivity.openPicture();
        }
        else
        {
            // Without permission nothing opens now; the request result comes back to the activity
            // under MY_PERMISSIONS_REQUEST_WRITE.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE);
        }

    }

    /**
     * Same flow as the URL version, but stores raw image bytes in mPictureByte instead of
     * mPictureURL.
     */
    public void openPicture(byte[] picture)
    {
        mActivity.mPictureByte = picture;
        int permissionCheck = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            mActivity.openPicture();
        }
        else
        {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE);
        }
    }
}
