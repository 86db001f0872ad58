/*
 * Abstract cell holder that adds a follow button on top of SNCellHolder. The constructor looks up
 * the label view and its clickable container, and subclasses call bindFollowButton with the
 * current follow state to restyle and rewire them. That state picks a text color, a background
 * drawable and a label from one of two private helpers. Each helper puts a pictogram string, drawn
 * in a custom icon typeface, in front of the localized text.
 */
package com.cydetia.sfc.Generic;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Cache.Typefaces;
import com.cydetia.sfc.Utils.OverrideBehavior.CustomTypefaceSpan;

public abstract class SNCellHolderWithFollow<T> extends SNCellHolder<T> {

    // Layout Component
    protected TextView mFollow;
    /**
     * Both views are looked up by id and can be null when the inflated layout lacks them;
     * bindFollowButton then does nothing at all.
     */
    protected View mFollowClick;

    public SNCellHolderWithFollow(View itemView, Boolean blackMode) {
        super(itemView, blackMode);

        // Bind Layout Component
        mFollow = (TextView) itemView.findViewById(R.id.follow);
        mFollowClick = itemView.findViewById(R.id.followClickable);
    }

    /**
     * Does nothing unless both follow views exist, so it is safe to call from cells whose layout
     * has no follow button; otherwise color, background, label and listener are all replaced on
     * every bind.
     */
    protected void bindFollowButton(Context context, boolean isFollowing, View.OnClickListener clickListener) {
        if (mFollow != null && mFollowClick != null) {
            // Text Color
            int colorResId;
            if (isFollowing) {
                colorResId = R.color.signup_text_color;
            } else {
                colorResId = R.color.start_text_color;
            }
            ColorStateList textColor;
            // Context.getColorStateList(int) exists only from API 23, so older versions go through
            // Resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textColor = context.getColorStateList(colorResId);
            } else {
                textColor = context.getResources().getColorStateList(colorResId);
            }

            // Background
            int drawableResId;
            if (isFollowing) {
                drawableResId = R.drawable.follow_button;
            } else {
                drawableResId = R.drawable.not_follow_button;
            }
            Drawable buttonBackground;
            // Context.getDrawable(int) exists only from API 21; older versions use the Resources
            // call instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                buttonBackground = context.getDrawable(drawableResId);
            } else {
                buttonBackground = context.getResources().getDrawable(drawableResId);
            }

            // Text
            SpannableString string;
            // A followed item gets the "you follow" label and an unfollowed one gets the "follow"
            // label.
            if (isFollowing) {
                string = notFollowString(context);
            } else {
                string = followString(context);
            }

            // Set Stuffs
            mFollowClick.setBackground(buttonBackground);
            mFollow.setTextColor(textColor);
            mFollow.setText(string);
            // The listener is set on the clickable container, not on the TextView, and replaces
            // any listener from a previous bind of a recycled cell.
            mFollowClick.setOnClickListener(clickListener);
        }
    }

    private SpannableString followString(Context context)
    {
        String followPicto = context.getString(R.string.follow_picto);
        String spaces = "  ";
        String followText = context.getString(R.string.common_following_follow);
        SpannableString spannableString = new SpannableString(followPicto + spaces + followText);
        // The typeface span covers only the pictogram, from 0 to its length (a one-character
        // pictogram spans [0,1)), so the two spaces and the text keep the normal font.
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(context, "fonts/awesome.otf")), 0, followPicto.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    private SpannableString notFollowString(Context context)
    {
        String followPicto = context.getString(R.string.you_follow_picto);
        String spaces = "  ";
        String followText = context.getString(R.string.common_following_you_follow);
        SpannableString spannableString = new SpannableString(followPicto + spaces + followText);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(context, "fonts/awesome.otf")), 0, followPicto.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannableString;
    }

}
