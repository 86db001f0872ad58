/*
 * Binds one ParseUser to a list row: name, tagline, avatar, rating, message buttons and a follow
 * or unfollow button. The same holder serves several row layouts, so any view missing from the
 * inflated layout stays null and its part of the binding is skipped. The alreadyClicked flag is
 * shared by every listener the holder installs, so a click on any button blocks clicks on all of
 * them for one second. Following saves the current user in the background and then rebinds the
 * button to the unfollow listener. Unfollowing is handed to a confirmation activity instead.
 */
package com.cydetia.sfc.User;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cydetia.sfc.Chat.Chat;
import com.cydetia.sfc.Chat.UserChatGroupActivity;
import com.cydetia.sfc.Generic.SNCellHolderWithFollow;
import com.cydetia.sfc.Notifications.SFCPushBroadcastReceiver;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserViewHolder extends SNCellHolderWithFollow<ParseUser> {

    /**
     * Shared debounce flag for all of this holder's listeners. It is set on click and cleared by a
     * Handler 1000 ms later, whether or not the started work has finished.
     */
    private Boolean alreadyClicked = false;
    /**
     * Activity used to start the chat and unfollow screens and to set their transition animations.
     */
    private AppCompatActivity mActivity;

    // Views to bind
    private TextView mUserName;
    private TextView mUserTagline;
    private CircleImageView mUserImage;
    private TextView mFollowings;
    private TextView mMyMessage;
    private TextView mOtherMessage;
    private TextView mRatingsCount;
    private RatingBar mRatingBar;


    /**
     * The activity is stored before initViews runs. The listeners created later use it to start
     * screens.
     */
    public UserViewHolder(View itemView, AppCompatActivity a) {
        super(itemView, false);
        this.mActivity = a;
        initViews(itemView);
    }

    /**
     * findViewById returns null for ids the current layout lacks. For example, a header or friends
     * layout may have no rating bar. The null checks in onBindViewHolder depend on this.
     */
    private void initViews(View itemView) {
        mUserName = (TextView)itemView.findViewById(R.id.userName);
        mUserTagline = (TextView)itemView.findViewById(R.id.userTagline);
        mUserImage = (CircleImageView)itemView.findViewById(R.id.userImage);
        mMyMessage = (TextView)itemView.findViewById(R.id.myMessage);
        mOtherMessage = (TextView)itemView.findViewById(R.id.otherMessage);
        mRatingsCount = (TextView)itemView.findViewById(R.id.userRatingCount);
        mRatingBar = (RatingBar)itemView.findViewById(R.id.userRatingBar);
    }

    @Override
    public void onBindViewHolder(final Context context, final ParseUser user) {
        // Each block below sets both outcomes, such as VISIBLE and GONE, because a recycled holder
        // may still show the previous user's state.
        if(mUserName != null) {
            mUserName.setText(User.pseudo(user));
        }
        if(mUserTagline != null) {
            // A null or empty tagline hides the view entirely, so it takes no space in the row.
            if(User.tagline(user) != null && !User.tagline(user).isEmpty()) {
                mUserTagline.setText(User.tagline(user));
                mUserTagline.setVisibility(View.VISIBLE);
            } else {
                mUserTagline.setVisibility(View.GONE);
            }
        }
        if(mUserImage != null) {
            // With no profile picture, the avatar resource is set explicitly. Without that, a
            // recycled holder would keep the last image Glide loaded into it.
            if (User.getProfilePicture(user) != null) {
                Glide.with(context).load(User.getProfilePicture(user)).into(mUserImage);
            } else {
                mUserImage.setImageResource(R.mipmap.avatar);
            }
        }
        if(mFollowings != null) {
            mFollowings.setText(context.getString(R.string.user_profil_nb_followings, User.friends(user).size()));
        }
        if(mMyMessage != null) {
            // The row's user is compared with the logged-in user by objectId, not by reference. If
            // they match, the "my messages" button shows and the per-user message button is
            // hidden; otherwise the reverse.
            if(user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                if(mMyMessage != null) {
                    // Reads the unread count kept in the "SFC" preferences, defaulting to 0. For
                    // example, 0 shows the plain label, while 3 shows the label formatted with the
                    // number 3.
                    if(context.getSharedPreferences("SFC", Context.MODE_PRIVATE).getInt("lastUnreadMessageCount", 0) == 0) {
                        mMyMessage.setText(context.getString(R.string.user_profil_my_messages_button));
                    } else {
                        mMyMessage.setText(context.getString(R.string.user_profil_my_messages_button_with_number, context.getSharedPreferences("SFC", Context.MODE_PRIVATE).getInt("lastUnreadMessageCount", 0)));
                    }
                }
                // The listener is set again on every bind, so it always opens the chat group list
                // in the holder's stored activity.
                mMyMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!alreadyClicked) {
                            alreadyClicked = true;
                            Intent intent = new Intent(context, UserChatGroupActivity.class);
                            mActivity.startActivity(intent);
                            mActivity.overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_left );
                            // Ignore further clicks for one second
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    alreadyClicked = false;
                                }
                            }, 1000);
                        }
                    }
                });
                mMyMessage.setVisibility(View.VISIBLE);
                if(mOtherMessage != null) {
                    mOtherMessage.setVisibility(View.GONE);
                }
            } else {
                mMyMessage.setVisibility(View.GONE);
                if(mOtherMessage != null) {
                    mOtherMessage.setVisibility(View.VISIBLE);
                }
                if(mOtherMessage != null) {
                    // Opens a chat between the current user and the bound user. The listener
                    // captures the final user parameter, so it refers to the user of this bind.
                    mOtherMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!alreadyClicked) {
                                alreadyClicked = true;
                                Chat.startChatActivityBetween(mActivity, false, ParseUser.getCurrentUser(), user);
                                // Ignore further clicks for one second
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alreadyClicked = false;
                                    }
                                }, 1000);
                            }
                        }
                    });
                }
            }
        }
        // You cannot follow yourself, so your own row hides the follow button. Other rows pick the
        // listener from whether the current user already follows the bound user.
        if(mFollowClick != null) {
            if(user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                mFollowClick.setVisibility(View.GONE);
            } else {
                mFollowClick.setVisibility(View.VISIBLE);
                if(User.amIfollowing(user)) {
                    bindFollowButton(context, true, unfollowOnClickListener(context, user));
                } else {
                    bindFollowButton(context, false, followOnClickListener(context, user));
                }
            }
        }
        if(mRatingBar != null && mRatingsCount != null) {
            // A user with no ratings shows no count and a fixed rating of 4. Otherwise the count
            // text and the average rating are shown.
            if(User.ratingsCount(user) == 0) {
                mRatingsCount.setVisibility(View.GONE);
                mRatingBar.setRating(4);
            } else {
                mRatingsCount.setVisibility(View.VISIBLE);
                mRatingsCount.setText(context.getString(R.string.user_profil_ratings_count, User.ratingsCount(user)));
                mRatingBar.setRating(User.ratingsAverage(user));
            }
        }
    }

    // Listener for follow button
    private View.OnClickListener followOnClickListener(final Context context, final ParseUser user) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!alreadyClicked) {
                    alreadyClicked = true;
                    // Indeterminate and not cancelable, so the user cannot dismiss it. It stays up
                    // until one of the callbacks below dismisses it.
                    final ProgressDialog pd = ProgressDialog.show(context, null, context.getString(R.string.common_loading), true, false);
                    // The follow is applied to the in-memory current user before the save. That is
                    // why the failure branch has to take it back out.
                    User.follow(user);
                    ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // A save failing with OTHER_CAUSE and this exact ClassCastException
                            // message leaves the outcome unknown. The current user is fetched
                            // again, and the follow counts as done only if the fetched user has
                            // the target as favorite. Any other failure of that fetch shows the
                            // generic error.
                            if(e != null && e.getCode() == ParseException.OTHER_CAUSE && e.getMessage().equals("java.lang.ClassCastException: org.json.JSONObject$1 cannot be cast to java.util.Map")) {
                                ParseQuery<ParseUser> parseQuery = ParseUser.getQuery();
                                // Re-fetches the current user by objectId to learn what the server
                                // actually stored.
                                parseQuery.getInBackground(ParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseUser>() {
                                    @Override
                                    public void done(ParseUser parseUser, ParseException e) {
                                        // Hide the progress dialog on success or fail
                                        pd.dismiss();
                                        // Success here needs both a clean fetch and the fetched
                                        // user listing the target as favorite. A fetch that works
                                        // but lacks the favorite still shows the error.
                                        if(e == null && User.isFavorite(parseUser, user)) {
                                            bindFollowButton(context, true, unfollowOnClickListener(context, user));
                                            SFCPushBroadcastReceiver.sendBroadcast(context, "_User");
                                        } else {
                                            SFC.showError(context, context.getString(R.string.common_error_message));
                                        }
                                    }
                                });
                            } else {
                                // Hide the progress dialog on success or fail
                                pd.dismiss();
                                if(e == null) {
                                    bindFollowButton(context, true, unfollowOnClickListener(context, user));
                                    SFCPushBroadcastReceiver.sendBroadcast(context, "_User");
                                } else {
                                    // The follow was not saved, so the local change is undone.
                                    ParseUser.getCurrentUser().removeAll("favorite_Users", java.util.Collections.singletonList(user));
                                    SFC.showError(context, context.getString(R.string.common_error_message));
                                }
                            }
                        }
                    });
                    // Ignore further clicks for one second
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
            }
        };
    }

    // Listener for unfollow button
    private View.OnClickListener unfollowOnClickListener(final Context context, final ParseUser user) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!alreadyClicked) {
                    alreadyClicked = true;
                    Intent intent = new Intent(mActivity, UnfollowConfirmationActivity.class);
                    intent.putExtra("objectId", user.getObjectId());
                    intent.putExtra("pseudo", User.pseudo(user));
                    mActivity.startActivity(intent);
                    // Slides the confirmation screen up from the bottom while the current screen
                    // stays in place.
                    mActivity.overridePendingTransition( R.anim.slide_in_up, R.anim.stay );
                    // Ignore further clicks for one second
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
            }
        };
    }

}
